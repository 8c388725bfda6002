package ru.ralsaza.svxremote.prefs

/**
 * Все настройки, нужные для подключения к серверу SvxLink.
 *
 * @property host       Адрес сервера (IP или доменное имя)
 * @property port       TCP-порт
 * @property callsign   Позывной
 * @property authKey    Ключ аутентификации (Authentication Key)
 * @property talkGroup  Выбранная TG
 * @property groups     Список доступных TG
 */
data class ConnectionSettings(
    val host: String,
    val port: Int,
    val callsign: String,
    val authKey: String,
    val talkGroup: Long,
    val groups: List<Long> = emptyList()
)

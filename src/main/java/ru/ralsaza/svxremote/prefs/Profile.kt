package ru.ralsaza.svxremote.prefs

/**
 * Именованный профиль подключения.
 *
 * @param name     Имя профиля
 * @param settings Настройки подключения
 */
data class Profile(val name: String, val settings: ConnectionSettings)

/*
 * Keeps up to five named connection profiles and assorted app options in one private
 * SharedPreferences file, flattening each Profile into keys prefixed with "p" plus the zero-based
 * slot index. Single-slot reads go straight to stored keys, while loadProfiles first runs a
 * one-time move of legacy single-profile keys into slot 0. Because saveProfile and save reach
 * loadProfiles, the first write also migrates. Every write rewrites all slots: one profile is
 * replaced in the loaded list and the whole list is saved back. Out-of-range indexes are clamped,
 * not rejected.
 */
package ru.ralsaza.svxremote.prefs

import android.content.Context
import android.content.SharedPreferences
import ru.ralsaza.svxremote.proto.ReflectorProtocol

/**
 * Хранилище настроек и профилей на основе SharedPreferences.
 *
 * Все преобразования между [ConnectionSettings]/[Profile] и примитивными
 * параметрами SharedPreferences сконцентрированы здесь.
 *
 * Поддерживает [PROFILE_COUNT] именованных профилей подключения.
 * Активный профиль хранится отдельно (active_profile).
 * Формат хранения: для каждого слота N:
 *   pN_name, pN_host, pN_port, pN_callsign, pN_auth, pN_tg, pN_groups
 *
 * Если миграция ещё не выполнялась, старые plain-preferences
 * ("host", "port", "callsign", ...) переносятся в профиль 1 с именем "Профиль 1".
 */
object Prefs {

    /**
     * One file holds every key below, so renaming it would leave all stored values unreachable.
     */
    private const val PREFS_NAME = "svxremote"
    /**
     * Slot count used for clamping and for the lists built and saved; keys for higher indexes are
     * never read.
     */
    const val PROFILE_COUNT = 5

    private fun sp(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored value outside the range is clamped on read, so 7 reads as slot 4 and -2 as slot 0.
     */
    fun activeProfileIndex(context: Context): Int =
        sp(context).getInt("active_profile", 0).coerceIn(0, PROFILE_COUNT - 1)

    /**
     * The index is clamped before storing, so -1 is saved as 0.
     */
    fun setActiveProfile(context: Context, index: Int) =
        sp(context).edit().putInt("active_profile", index.coerceIn(0, PROFILE_COUNT - 1)).apply()

    /** Загружает настройки активного профиля. */
    fun load(context: Context): ConnectionSettings =
        loadProfile(context, activeProfileIndex(context)).settings

    /** Сохраняет настройки в активный профиль, имя не меняется. */
    fun save(context: Context, s: ConnectionSettings) {
        // Only the settings change; existing.name keeps the slot's current name.
        val idx = activeProfileIndex(context)
        val existing = loadProfile(context, idx)
        saveProfile(context, idx, Profile(existing.name, s))
    }

    /** Загружает профиль по индексу (0..[PROFILE_COUNT]-1). */
    fun loadProfile(context: Context, index: Int): Profile =
        loadProfile(sp(context), index.coerceIn(0, PROFILE_COUNT - 1))

    /** Сохраняет профиль в указанный слот. */
    fun saveProfile(context: Context, index: Int, profile: Profile) {
        // All slots are loaded and then all are saved, so index 9 writes slot 4 and the other four
        // slots are rewritten unchanged.
        val profiles = loadProfiles(context)
        profiles[index.coerceIn(0, PROFILE_COUNT - 1)] = profile
        saveProfiles(context, profiles)
    }

    /** Все [PROFILE_COUNT] профилей (при необходимости делает миграцию). */
    fun loadProfiles(context: Context): MutableList<Profile> {
        val prefs = sp(context)
        // Runs before any slot is read, so legacy data already appears in slot 0 on the first
        // call.
        migrateIfNeeded(context, prefs)
        return (0 until PROFILE_COUNT).map { loadProfile(prefs, it) }.toMutableList()
    }

    /**
     * A slot without a host key counts as empty and yields defaults: a one-based name, empty host,
     * callsign and key, the default port, talk group 11 and no groups.
     */
    private fun loadProfile(prefs: SharedPreferences, i: Int): Profile {
        val host = prefs.getString("p${i}_host", null) ?: return Profile(
            "Профиль ${i + 1}",
            ConnectionSettings("", ReflectorProtocol.TCP_DEFAULT_PORT, "", "", 11L)
        )
        val name     = prefs.getString("p${i}_name", null) ?: "Профиль ${i + 1}"
        val port     = prefs.getInt("p${i}_port", ReflectorProtocol.TCP_DEFAULT_PORT)
        val callsign = prefs.getString("p${i}_callsign", "") ?: ""
        val auth     = prefs.getString("p${i}_auth", "") ?: ""
        val tg       = prefs.getLong("p${i}_tg", 11L)
        // Groups are comma-separated text; blanks and non-numbers are dropped and duplicates
        // removed, so "9, 11,x,11" gives [9, 11].
        val groups   = (prefs.getString("p${i}_groups", "") ?: "")
            .split(',').mapNotNull { it.trim().toLongOrNull() }.distinct()
        return Profile(name, ConnectionSettings(host, port, callsign, auth, tg, groups))
    }

    /**
     * One editor collects every slot, and its single apply commits them as a batch. Host and
     * callsign are trimmed, but the auth key is kept as given.
     */
    private fun saveProfiles(context: Context, profiles: List<Profile>) {
        val edit = sp(context).edit()
        profiles.forEachIndexed { i, p ->
            edit.putString("p${i}_name",     p.name)
                .putString("p${i}_host",     p.settings.host.trim())
                .putInt("p${i}_port",        p.settings.port)
                .putString("p${i}_callsign", p.settings.callsign.trim())
                .putString("p${i}_auth",     p.settings.authKey)
                .putLong("p${i}_tg",         p.settings.talkGroup)
                .putString("p${i}_groups",   p.settings.groups.distinct().joinToString(","))
        }
        edit.apply()
    }

    /** Однократная миграция со старой single-profile схемы в профиль 1. */
    private fun migrateIfNeeded(context: Context, prefs: SharedPreferences) {
        // The flag is set whether or not legacy data existed, so later changes to the old keys are
        // ignored.
        if (prefs.getBoolean("migrated_v106", false)) return
        val host = prefs.getString("host", null)
        // Only a present legacy host triggers copying.
        if (host != null) {
            val port     = prefs.getInt("port", ReflectorProtocol.TCP_DEFAULT_PORT)
            val call     = prefs.getString("callsign", "") ?: ""
            val auth     = prefs.getString("auth_key", "") ?: ""
            val tg       = prefs.getLong("tg", 11L)
            val groups   = (prefs.getString("groups", "") ?: "")
                .split(',').mapNotNull { it.trim().toLongOrNull() }.distinct()
                .ifEmpty { listOf(9L, 11L, 12L, 13L) }
            val s = ConnectionSettings(host, port, call, auth, tg, groups)
            // Other slots are read as stored so that rewriting every slot keeps them. Slot 0 is
            // overwritten, and the legacy keys remain in place.
            val profiles = (0 until PROFILE_COUNT).map { loadProfile(prefs, it) }.toMutableList()
            profiles[0] = Profile("Профиль 1", s)
            saveProfiles(context, profiles)
        }
        prefs.edit().putBoolean("migrated_v106", true).apply()
    }

    // ── Уведомления об узлах ─────────────────────────────────────────────────

    fun nodeToastsEnabled(context: Context): Boolean =
        sp(context).getBoolean("node_toasts", true)

    fun setNodeToastsEnabled(context: Context, enabled: Boolean) =
        sp(context).edit().putBoolean("node_toasts", enabled).apply()

    // ── APRS ─────────────────────────────────────────────────────────────────

    fun aprsCoords(context: Context): String =
        sp(context).getString("aprs_coords", "") ?: ""

    /**
     * Coordinates are saved trimmed, and an unset value reads as an empty string.
     */
    fun setAprsCoords(context: Context, coords: String) =
        sp(context).edit().putString("aprs_coords", coords.trim()).apply()

    // ── Аудио: усиление микрофона ────────────────────────────────────────────

    fun micGain(context: Context): Float =
        sp(context).getFloat("mic_gain", 1.0f)

    /**
     * Only the setter clamps: 0.2 is saved as 0.5 and 7 as 5.0. The getter returns whatever is
     * stored, defaulting to 1.0.
     */
    fun setMicGain(context: Context, gain: Float) =
        sp(context).edit().putFloat("mic_gain", gain.coerceIn(0.5f, 5.0f)).apply()

    // ── Network tuning (jitter buffer / bitrate) ─────────────────────────────

    /** Глубина jitter-буфера RX в мс. */
    fun rxBufferMs(context: Context): Int =
        sp(context).getInt("rx_buffer_ms", 417)

    /**
     * Values are clamped to 100..600 ms, which also contains the 417 ms default.
     */
    fun setRxBufferMs(context: Context, ms: Int) =
        sp(context).edit().putInt("rx_buffer_ms", ms.coerceIn(100, 600)).apply()

    /** Нижний порог джиттер-таргета в мс. */
    fun rxJitterMs(context: Context): Int =
        sp(context).getInt("rx_jitter_ms", 200)

    /**
     * Values are clamped to 0..400 ms, for example 500 is stored as 400.
     */
    fun setRxJitterMs(context: Context, ms: Int) =
        sp(context).edit().putInt("rx_jitter_ms", ms.coerceIn(0, 400)).apply()

    /** Битрейт TX в kbps (0..32). */
    fun txBitrateKbps(context: Context): Int =
        sp(context).getInt("tx_bitrate_kbps", 0)

    /**
     * Values are clamped to 0..32, and 0 is also the default when unset.
     */
    fun setTxBitrateKbps(context: Context, kbps: Int) =
        sp(context).edit().putInt("tx_bitrate_kbps", kbps.coerceIn(0, 32)).apply()

    /** Включена ли RX-статистика. */
    fun rxStatsEnabled(context: Context): Boolean =
        sp(context).getBoolean("rx_stats_enabled", true)

    fun setRxStatsEnabled(context: Context, enabled: Boolean) =
        sp(context).edit().putBoolean("rx_stats_enabled", enabled).apply()

    // ── Push-токен ───────────────────────────────────────────────────────────

    fun pushToken(context: Context): String =
        sp(context).getString("push_token", "") ?: ""

    /**
     * The token is stored untrimmed, unlike the coordinates.
     */
    fun setPushToken(context: Context, token: String) =
        sp(context).edit().putString("push_token", token).apply()
}

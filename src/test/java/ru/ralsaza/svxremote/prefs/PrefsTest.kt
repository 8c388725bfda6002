/*
 * Checks Prefs against its SharedPreferences file "svxremote": profile slots, the active index,
 * parsing of the groups text, clamping setters and migration from the old single-profile keys. raw
 * writes keys straight into that file to stand for data stored earlier.
 */
package ru.ralsaza.svxremote.prefs

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun raw() = ctx.getSharedPreferences("svxremote", Context.MODE_PRIVATE)

    /**
     * Slot 0 was never saved, so it loads with the default name.
     */
    @Test fun profilesRoundTripAcrossSlotsAndActiveIndexClamps() {
        val p2 = Profile("Дом", ConnectionSettings("a.example", 5301, "N0CALL", "k", 91, listOf(91, 92)))
        val p4 = Profile("Дача", ConnectionSettings("b.example", 5302, "R2ABC", "q", 7, emptyList()))
        Prefs.saveProfile(ctx, 1, p2)
        Prefs.saveProfile(ctx, 3, p4)
        assertEquals(p2, Prefs.loadProfile(ctx, 1))
        assertEquals(p4, Prefs.loadProfile(ctx, 3))
        assertEquals("Профиль 1", Prefs.loadProfile(ctx, 0).name)
        Prefs.setActiveProfile(ctx, 9)
        // An index of 9 is clamped to 4, the highest slot.
        assertEquals(4, Prefs.activeProfileIndex(ctx))
        raw().edit().putInt("active_profile", 3).commit()
        // load returns the settings of whichever slot active_profile names.
        assertEquals(p4.settings, Prefs.load(ctx))
        Prefs.save(ctx, p4.settings.copy(talkGroup = 8))
        // save writes into the active slot and keeps its name.
        assertEquals(Profile("Дача", p4.settings.copy(talkGroup = 8)), Prefs.loadProfile(ctx, 3))
    }

    @Test fun groupsTextParsing() {
        Prefs.loadProfiles(ctx)
        raw().edit().putString("p0_host", "h").putString("p0_groups", "9, 11,x,11").commit()
        // Spaces are trimmed, the non-number is dropped and the repeated 11 is kept only once, in
        // first-seen order.
        assertEquals(listOf(9L, 11L), Prefs.loadProfile(ctx, 0).settings.groups)
    }

    @Test fun settersClamp() {
        Prefs.setMicGain(ctx, 9f)
        Prefs.setRxBufferMs(ctx, 50)
        Prefs.setRxJitterMs(ctx, 1000)
        Prefs.setTxBitrateKbps(ctx, -3)
        assertEquals(5.0f, Prefs.micGain(ctx))
        assertEquals(100, Prefs.rxBufferMs(ctx))
        assertEquals(400, Prefs.rxJitterMs(ctx))
        // The bitrate's lower bound is 0; the other three values are clamped down to their
        // maximums.
        assertEquals(0, Prefs.txBitrateKbps(ctx))
        Prefs.setMicGain(ctx, 0.1f)
        Prefs.setRxBufferMs(ctx, 900)
        assertEquals(0.5f, Prefs.micGain(ctx))
        assertEquals(600, Prefs.rxBufferMs(ctx))
    }

    @Test fun oldSingleProfileKeysMigrateIntoProfileOne() {
        raw().edit().putString("host", "old.example").putInt("port", 5310).putString("callsign", "UA3AAA")
            .putString("auth_key", "key").putLong("tg", 25).commit()
        // The old keys held no groups, so the migrated profile gets the default list 9, 11, 12,
        // 13.
        assertEquals(Profile("Профиль 1", ConnectionSettings("old.example", 5310, "UA3AAA", "key", 25, listOf(9, 11, 12, 13))),
            Prefs.loadProfiles(ctx)[0])
        raw().edit().putString("host", "changed").commit()
        // Once migrated, the old keys are no longer read.
        assertEquals("old.example", Prefs.load(ctx).host)
    }
}

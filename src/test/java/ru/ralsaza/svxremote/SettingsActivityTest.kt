package ru.ralsaza.svxremote

import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.ralsaza.svxremote.prefs.Prefs

/** The settings screens driven as a user would: typing, picking, pressing save. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The application context, the same one the activities hand to Prefs, so stored values can be
     * read back directly.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private var stub: StubProcess? = null
    private val closing = mutableListOf<() -> Unit>()

    @After fun stop() {
        // Reversed so a Station added after its MainActivity is closed first.
        closing.reversed().forEach { it() }
        stub?.close()
    }

    private fun settingsScreen(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> closing.add { c.pause().stop().destroy() } }.get()
        main.findViewById<TextView>(R.id.btn_settings).performClick()
        // The intent the settings button just started; asserting its class proves the button leads
        // to SettingsActivity, not merely that the activity can be built.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Sets the text directly, with no key events, so any input filtering happens only when save
     * reads the fields.
     */
    private fun SettingsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * Slot three is spinner index 2.
     */
    @Test fun profileSavedInSlotThreeBecomesActiveAndConnects() {
        stub = StubProcess.reflector(mapOf("N0CALL" to "secret"))
        val s = settingsScreen()
        s.findViewById<Spinner>(R.id.spinner_profile).setSelection(2)
        // waitUntil idles the main looper before checking, so this runs the posted spinner
        // selection callback once; the fields are then typed over whatever slot 2 loaded.
        waitUntil { true }
        s.type(R.id.input_host, "localhost")
        s.type(R.id.input_port, stub!!.port.toString())
        s.type(R.id.input_callsign, "N0CALL")
        s.type(R.id.input_auth_key, "secret")
        // Not a number, to check that save falls back to the stored talk group.
        s.type(R.id.input_tg, "x")
        // Mixed spacing and a non-number: the saved groups must come out as 9 and 11.
        s.type(R.id.input_groups, "9, 11,x")
        s.findViewById<TextView>(R.id.btn_save).performClick()
        assertEquals(s.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        // A successful save closes the screen.
        assertTrue(s.isFinishing)
        assertEquals(2, Prefs.activeProfileIndex(ctx))
        // A TG that is not a number keeps the stored one (11 by default).
        assertEquals(11L, Prefs.load(ctx).talkGroup)
        // The spaces are trimmed and "x" is dropped.
        assertEquals(listOf(9L, 11L), Prefs.load(ctx).groups)

        // A fresh MainActivity reads the now active slot 2, so its callsign label shows the typed
        // callsign.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> closing.add { c.pause().stop().destroy() } }.get()
        assertEquals("N0CALL", main.findViewById<TextView>(R.id.lbl_callsign).text.toString())
        main.findViewById<TextView>(R.id.btn_power).performClick()
        // Polls, by default for up to 10 s, until the power click has led to a connected status.
        waitUntil { main.findViewById<TextView>(R.id.status_chip).text == main.getString(R.string.status_connected) }
    }

    /**
     * Filling slot 1 last also makes it the active slot, so the spinner opens on index 1 with that
     * slot's fields.
     */
    @Test fun spinnerShowsEachSlotsOwnFieldsAndEmptyHostIsRefused() {
        putProfile(5301, "UA3AAA", "k1", 21, listOf(21, 22), slot = 0)
        putProfile(5302, "UA9BBB", "k2", 31, emptyList(), slot = 1)
        val s = settingsScreen()
        val spinner = s.findViewById<Spinner>(R.id.spinner_profile)
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("UA9BBB", s.field(R.id.input_callsign))
        spinner.setSelection(0)
        // Changing the selection reloads every field from slot 0 once the looper has run.
        waitUntil { s.field(R.id.input_callsign) == "UA3AAA" }
        assertEquals("5301", s.field(R.id.input_port))
        // A stored group list is shown joined by commas without spaces.
        assertEquals("21,22", s.field(R.id.input_groups))
        // A host of only a space counts as empty.
        s.type(R.id.input_host, " ")
        s.findViewById<TextView>(R.id.btn_save).performClick()
        assertEquals(s.getString(R.string.toast_settings_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(s.isFinishing)
        // A refused save changes nothing: the active slot stays 1, and slot 0 keeps the host
        // putProfile wrote.
        assertEquals(1, Prefs.activeProfileIndex(ctx))
        assertEquals("localhost", Prefs.loadProfile(ctx, 0).settings.host)
    }

    @Test fun nodeToastsOffStopsTheJoinToast() {
        stub = StubProcess.reflector(mapOf("N0CALL" to "secret", "R2ABC" to "other"))
        putProfile(stub!!.port, "N0CALL", "secret", 9, listOf(9))
        val s = settingsScreen()
        // Node join toasts switched off; the save stores it for the MainActivity built next.
        s.findViewById<CheckBox>(R.id.chk_node_toasts).isChecked = false
        s.findViewById<TextView>(R.id.btn_save).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> closing.add { c.pause().stop().destroy() } }.get()
        main.findViewById<TextView>(R.id.btn_power).performClick()
        waitUntil { main.findViewById<TextView>(R.id.status_chip).text == main.getString(R.string.status_connected) }
        // Clears the toasts from saving and connecting, so the count below covers only the join.
        ShadowToast.reset()
        // A second station joining the same talk group 9; closing disconnects it before
        // MainActivity is destroyed.
        Station(stub!!.port, "R2ABC", "other", 9).ready().also { st -> closing.add { st.close() } }
        settle(500)
        // The join has reached the screen: the nodes dialog lists R2ABC.
        main.findViewById<TextView>(R.id.status_chip).performClick()
        assertEquals(listOf("R2ABC"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map(Any::toString))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun audioValuesSavedThroughTheScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> closing.add { c.pause().stop().destroy() } }.get()
        // A long press on the settings button opens the audio settings screen instead.
        main.findViewById<TextView>(R.id.btn_settings).performLongClick()
        val intent = shadowOf(main).nextStartedActivity
        val s = Robolectric.buildActivity(AudioSettingsActivity::class.java, intent).setup().get()
        val gain = s.findViewById<SeekBar>(R.id.seek_mic_gain)
        // Highest mic gain position; its label shows 5.0.
        gain.progress = gain.max
        assertEquals(s.getString(R.string.audio_mic_gain, 5.0f), s.findViewById<TextView>(R.id.lbl_mic_gain_value).text.toString())
        // Lowest buffer position, stored as 100 ms.
        s.findViewById<SeekBar>(R.id.seek_rx_buffer).progress = 0
        val jitter = s.findViewById<SeekBar>(R.id.seek_jitter)
        // Highest jitter position, stored as 400 ms.
        jitter.progress = jitter.max
        val bitrate = s.findViewById<Spinner>(R.id.spin_tx_bitrate)
        // The last bitrate entry is stored as 32 kbps.
        bitrate.setSelection(bitrate.count - 1)
        s.findViewById<CheckBox>(R.id.chk_rx_stats).isChecked = false
        s.findViewById<TextView>(R.id.btn_audio_save).performClick()
        assertTrue(s.isFinishing)
        assertEquals(5.0f, Prefs.micGain(ctx))
        assertEquals(100, Prefs.rxBufferMs(ctx))
        assertEquals(400, Prefs.rxJitterMs(ctx))
        assertEquals(32, Prefs.txBitrateKbps(ctx))
        assertFalse(Prefs.rxStatsEnabled(ctx))
        // The lowest gain position saves 0.5, the other end of the 0.5 to 5.0 range.
        gain.progress = 0
        s.findViewById<TextView>(R.id.btn_audio_save).performClick()
        assertEquals(0.5f, Prefs.micGain(ctx))
    }
}

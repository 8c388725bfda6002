/*
 * Runs MainActivity under Robolectric against a stub reflector process started with two accounts.
 * The tests drive the screen by clicking its views and waiting for labels and toasts to change.
 * connected stores a profile for the first account with talk group 9 and groups 9 and 11, launches
 * the activity, and waits after the power click until the status reads connected. Extra stations
 * log in with the second account to talk, join or leave. The activity, every station and the stub
 * are closed after each test.
 */
package ru.ralsaza.svxremote

import android.app.AlertDialog
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.ui.PttButton

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var stub: StubProcess
    /**
     * Kept so that teardown and tests can drive the lifecycle, for example a pause and resume.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val stations = mutableListOf<Station>()

    @Before fun startStub() { stub = StubProcess.reflector(mapOf("N0CALL" to "secret", "R2ABC" to "other")) }

    @After fun stop() {
        // Destroying the activity first runs onDestroy, which stops its own client and audio
        // before the stations and the stub close.
        controller?.pause()?.stop()?.destroy()
        stations.forEach { it.close() }
        stub.close()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /**
     * Every station is recorded here so that teardown closes it even when a test fails.
     */
    private fun station(tg: Long, monitor: List<Long>? = null) =
        Station(stub.port, "R2ABC", "other", tg, monitor).also { stations.add(it) }.ready()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun connected(key: String = "secret"): MainActivity {
        putProfile(stub.port, "N0CALL", key, 9, listOf(9, 11))
        val a = launch()
        a.findViewById<TextView>(R.id.btn_power).performClick()
        waitUntil { a.text(R.id.status_chip) == a.getString(R.string.status_connected) }
        return a
    }

    @Test fun powerConnectsShowsStatusEnablesPttAndDisconnects() {
        val a = connected()
        assertTrue(a.findViewById<PttButton>(R.id.ptt_button).pttEnabled)
        assertEquals(a.getString(R.string.ptt_hint), a.text(R.id.lbl_tx_state))
        assertEquals(a.getString(R.string.btn_disconnect), a.text(R.id.btn_power))
        assertEquals("N0CALL", a.text(R.id.lbl_callsign))
        a.findViewById<TextView>(R.id.btn_power).performClick()
        waitUntil { a.text(R.id.status_chip) == a.getString(R.string.status_disconnected) }
        assertFalse(a.findViewById<PttButton>(R.id.ptt_button).pttEnabled)
        assertEquals(a.getString(R.string.btn_connect), a.text(R.id.btn_power))
    }

    @Test fun wrongKeyShowsAuthFailed() {
        putProfile(stub.port, "N0CALL", "wrong", 9, listOf(9))
        val a = launch()
        a.findViewById<TextView>(R.id.btn_power).performClick()
        // A prefix match, because the auth-failure text carries the server detail after the fixed
        // part.
        waitUntil { a.text(R.id.status_chip).startsWith(a.getString(R.string.status_auth_failed, "")) }
        assertEquals(a.getString(R.string.btn_connect), a.text(R.id.btn_power))
    }

    @Test fun emptySettingsAskForSettingsAndConnectNothing() {
        val a = launch()
        a.findViewById<TextView>(R.id.btn_power).performClick()
        assertEquals(a.getString(R.string.toast_need_settings), ShadowToast.getTextOfLatestToast())
        // Gives any stray connection attempt time to reach the stub before the test asserts that
        // the stub received nothing.
        Thread.sleep(300)
        assertTrue(stub.output.isEmpty())
        assertEquals(a.getString(R.string.btn_connect), a.text(R.id.btn_power))
    }

    @Test fun talkerShowsAndClearsOnFlush() {
        val a = connected()
        val b = station(9)
        // The talker label is set by the station's audio in group 9 and must clear when the
        // station sends the flush.
        b.client.sendAudio(ByteArray(40) { 1 })
        waitUntil { a.text(R.id.lbl_talker) == a.getString(R.string.talker_active_fmt, "R2ABC", 9L) }
        b.client.sendAudioFlush()
        waitUntil { a.text(R.id.lbl_talker) == a.getString(R.string.talker_none) }
        // A disconnect in the middle of a talk leaves neither the talker nor the nodes shown.
        b.client.sendAudio(ByteArray(40) { 1 })
        waitUntil { a.text(R.id.lbl_talker) == a.getString(R.string.talker_active_fmt, "R2ABC", 9L) }
        // A disconnect in the middle of a talk, with no flush, must still clear the talker through
        // showState.
        a.findViewById<TextView>(R.id.btn_power).performClick()
        waitUntil { a.text(R.id.status_chip) == a.getString(R.string.status_disconnected) }
        assertEquals(a.getString(R.string.talker_none), a.text(R.id.lbl_talker))
        a.findViewById<TextView>(R.id.status_chip).performClick()
        // With an empty node list, the status chip shows a toast instead of a dialog.
        assertEquals(a.getString(R.string.toast_nodes_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test fun groupDialogMovesClientAndSavesTg() {
        val a = connected()
        a.findViewById<TextView>(R.id.lbl_tg).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("9", "11"), org.robolectric.Shadows.shadowOf(dialog).items.map { it.toString() })
        // Item 1 is group 11. The choice is saved to Prefs at once, so the assertions below need
        // no waiting.
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(1)
        assertEquals(11L, Prefs.load(a).talkGroup)
        assertEquals(a.getString(R.string.tg_badge, 11L), a.text(R.id.lbl_tg))
        // This station talks on 11, and its audio must reach the RX path as exactly one received
        // packet with none lost.
        val b = station(11)
        b.client.sendAudio(ByteArray(40) { 1 })
        waitUntil { a.text(R.id.lbl_talker) == a.getString(R.string.talker_active_fmt, "R2ABC", 11L) }
        // Monitoring 11 gives the talker alone; the audio comes only to a client that selected 11.
        waitUntil { a.text(R.id.lbl_rx_stats) == a.getString(R.string.rx_stats_fmt, 1, 0) }
    }

    @Test fun monitorSetFollowsProfileGroupsBackOnMainScreen() {
        val a = connected()
        // Changing the profile's groups and cycling pause and resume makes onResume push the new
        // set to the live connection.
        putProfile(stub.port, "N0CALL", "secret", 9, listOf(9, 12))
        controller!!.pause().resume()
        val b = station(12)
        b.client.sendAudio(ByteArray(40) { 1 })
        waitUntil { a.text(R.id.lbl_talker) == a.getString(R.string.talker_active_fmt, "R2ABC", 12L) }
    }

    @Test fun nodeJoinToastFollowsSwitch() {
        val a = connected()
        station(9)
        // The expected join toast has an empty suffix.
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.toast_node_joined, "R2ABC", "") }
        stations.removeAt(0).close()
        // The expected leave toast includes the group suffix, so it is compared as a literal
        // string.
        waitUntil { ShadowToast.getTextOfLatestToast() == "R2ABC отключился (TG 9)" }
        Prefs.setNodeToastsEnabled(a, false)
        // With toasts off, the station's join must still add the node to the list while showing no
        // toast.
        ShadowToast.reset()
        station(9)
        a.findViewById<TextView>(R.id.status_chip).performClick()
        val nodes = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("R2ABC"), org.robolectric.Shadows.shadowOf(nodes).items.map { it.toString() })
        assertEquals(0, ShadowToast.shownToastCount())
    }
}

package ru.ralsaza.svxremote.aprs

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import ru.ralsaza.svxremote.MainActivity
import ru.ralsaza.svxremote.R
import ru.ralsaza.svxremote.StubProcess
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.settle
import ru.ralsaza.svxremote.waitUntil
import java.io.File

/** The weather line on the main screen, from the APRS-IS stand-in with stubs/aprs-packets.txt. */
@RunWith(RobolectricTestRunner::class)
class AprsWeatherTest {
    private lateinit var stub: StubProcess
    private var controller: ActivityController<MainActivity>? = null

    @Before fun start() { stub = StubProcess("AprsIsStub.java", File("stubs/aprs-packets.txt").readText()) }

    @After fun stop() {
        controller?.pause()?.stop()?.destroy()
        stub.close()
    }

    /** The weather line once the stand-in has sent every packet that passes the filter. */
    private fun weatherLineWith(coords: String, timeoutMs: Long = 10_000): String {
        Prefs.setAprsCoords(RuntimeEnvironment.getApplication(), coords)
        val a = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        val subtitle = a.findViewById<TextView>(R.id.lbl_subtitle)
        waitUntil(timeoutMs) { subtitle.text.isNotEmpty() }
        // A later packet that got through the filter would replace the line.
        settle(500)
        return subtitle.text.toString()
    }

    @Test fun reportInsideRadiusShowsOutsideNever() {
        // UA3AAA is in Moscow (t072 = 22 °C); UA9BBB and SVX are ~2800 km away.
        assertEquals("WX UA3AAA Температура: 22 °C", weatherLineWith("55.75,37.62"))
    }

    @Test fun withoutCoordinatesTheBudlistFilterApplies() {
        assertEquals("WX SVX Температура: 10 °C", weatherLineWith("not a place"))
    }

    @Test fun backupServerServesWhileTheMainOneIsDown() {
        // Only the backup server's address answers; the second try comes after the 30 s pause.
        stub.close()
        stub = StubProcess("AprsIsStub.java", File("stubs/aprs-packets.txt").readText(), "127.0.0.2")
        assertEquals("WX UA3AAA Температура: 22 °C", weatherLineWith("55.75,37.62", 45_000))
    }
}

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

    private fun subtitleWith(coords: String): TextView {
        Prefs.setAprsCoords(RuntimeEnvironment.getApplication(), coords)
        val a = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        return a.findViewById(R.id.lbl_subtitle)
    }

    @Test fun reportInsideRadiusShowsOutsideNever() {
        // UA3AAA is in Moscow (t072 = 22 °C); UA9BBB and SVX are ~2800 km away.
        val subtitle = subtitleWith("55.75,37.62")
        waitUntil { subtitle.text.isNotEmpty() }
        Thread.sleep(500)
        waitUntil { true }
        assertEquals("WX UA3AAA Температура: 22 °C", subtitle.text.toString())
    }

    @Test fun withoutCoordinatesTheBudlistFilterApplies() {
        val subtitle = subtitleWith("not a place")
        waitUntil { subtitle.text.isNotEmpty() }
        Thread.sleep(500)
        waitUntil { true }
        assertEquals("WX SVX Температура: 10 °C", subtitle.text.toString())
    }
}

package ru.ralsaza.svxremote.proto

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralsaza.svxremote.Station
import ru.ralsaza.svxremote.StubProcess
import ru.ralsaza.svxremote.settle
import ru.ralsaza.svxremote.waitUntil
import java.net.ServerSocket

/** ReflectorClient against the V2 reflector stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ReflectorClientTest {
    /**
     * A var, because reconnectsWhenServerComesBack swaps in a new process on the same port, and
     * stop() must close whichever one is current.
     */
    private var stub = StubProcess.reflector(KEYS)
    private val stations = mutableListOf<Station>()

    private fun station(callsign: String, key: String, tg: Long, monitor: List<Long>? = null) =
        Station(stub.port, callsign, key, tg, monitor).also { stations.add(it) }

    @After fun stop() {
        stations.forEach { it.close() }
        stub.close()
    }

    @Test fun loginReachesReadyAndNodesJoinAndLeave() {
        val a = station("N0CALL", "secret", 9).ready()
        val info = a.events.first { it.startsWith("info:") }
        assertFalse(info.startsWith("info:0:"))
        assertTrue(info.endsWith(":[OPUS]"))
        val b = station("R2ABC", "other", 9).ready()
        a.awaitEvent("joined:R2ABC")
        // B gets its own id, so its info event must differ from A's.
        assertTrue(b.events.any { it.startsWith("info:") && it != info })
        b.close()
        a.awaitEvent("left:R2ABC")
    }

    @Test fun wrongKeyFailsOnceWithoutRetries() {
        val a = station("N0CALL", "wrong", 9)
        a.awaitEvent("state:${ReflectorClient.STATE_AUTH_FAILED}")
        assertFalse(a.client.isRunning())
        // One reconnect delay and a bit: a retry would have reached the stand-in by now.
        Thread.sleep(ReflectorClient.RECONNECT_DELAY_MS + 700)
        assertEquals(1, stub.output.count { it.startsWith("CONNECTION") })
        assertFalse("state:${ReflectorClient.STATE_READY}" in a.events)
    }

    @Test fun reconnectsWhenServerComesBack() {
        val a = station("N0CALL", "secret", 9).ready()
        val port = stub.port
        stub.close()
        a.awaitEvent("state:${ReflectorClient.STATE_ERROR}")
        // Cleared so that the READY awaited next can only come from the new connection, not from
        // the first login.
        a.events.clear()
        // The same port, so the client's stored settings reach the new process; 15 s allows for
        // the reconnect delay.
        stub = StubProcess.reflector(KEYS, port)
        a.awaitEvent("state:${ReflectorClient.STATE_READY}", 15_000)
        assertTrue(a.client.isRunning())
    }

    @Test fun connectAgainLeavesOnlyTheNewSession() {
        // The first settings name a port where nothing listens, so that session waits to retry.
        val deadPort = ServerSocket(0).use { it.localPort }
        val a = Station(deadPort, "N0CALL", "secret", 9).also { stations.add(it) }
        a.awaitEvent("state:${ReflectorClient.STATE_ERROR}")
        a.client.connect(ReflectorClient.Settings("localhost", stub.port, "N0CALL", "secret", 9))
        a.awaitEvent("state:${ReflectorClient.STATE_READY}")
        // Past the first session's reconnect delay: its retry would have reached the stand-in.
        Thread.sleep(ReflectorClient.RECONNECT_DELAY_MS + 700)
        assertEquals(1, stub.output.count { it.startsWith("CONNECTION") })
    }

    @Test fun audioIsRelayedOnTheSelectedGroupOnly() {
        val a = station("N0CALL", "secret", 9).ready()
        val b = station("R2ABC", "other", 9, listOf(9, 11)).ready()
        // Byte k of packet i is k + i, so the three packets differ and a reorder or a loss would
        // show.
        val packets = List(3) { i -> ByteArray(60) { (it + i).toByte() } }
        packets.forEach { a.client.sendAudio(it); Thread.sleep(20) }
        waitUntil { b.audio.size == 3 }
        // Compared as lists, because ByteArray equals compares identity.
        assertEquals(packets.map { it.toList() }, b.audio.map { it.toList() })
        b.awaitEvent("start:9:N0CALL")
        a.client.sendAudioFlush()
        b.awaitEvent("flush")
        b.awaitEvent("stop:9:N0CALL")

        // B moves to TG 10 and monitors 11: A's talk on 9 no longer reaches it, talk on 11 shows.
        b.client.selectGroup(10)
        b.client.setMonitorTgs(listOf(11))
        Thread.sleep(200)
        b.audio.clear(); b.events.clear()
        a.client.sendAudio(packets[0])
        a.awaitEvent("start:9:N0CALL")
        a.client.sendAudioFlush()
        a.awaitEvent("stop:9:N0CALL")
        // Talk on 9 is stopped first, so A holds no group when it moves to 11.
        a.client.selectGroup(11)
        Thread.sleep(200)
        a.client.sendAudio(packets[0])
        // B only monitors 11: it is told of the talker, but audio goes only to clients whose
        // selected group is 11.
        b.awaitEvent("start:11:N0CALL")
        settle(200)
        assertTrue(b.audio.isEmpty())
        // B has left 9 and does not monitor it, so it hears nothing of A's talk there.
        assertFalse(b.events.any { it.startsWith("start:9") })
    }

    companion object {
        val KEYS = mapOf("N0CALL" to "secret", "R2ABC" to "other")
    }
}

package ru.ralsaza.svxremote

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralsaza.svxremote.prefs.ConnectionSettings
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.prefs.Profile
import ru.ralsaza.svxremote.proto.MsgParser
import ru.ralsaza.svxremote.proto.ReflectorClient
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Runs a stand-in from stubs/ as its README line does: `java stubs/<Name>.java <file> [args]`. */
class StubProcess(source: String, fileText: String, vararg args: String) : Closeable {
    private val process: Process
    /** What the stand-in printed after its first line. */
    val output = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        val file = File.createTempFile("stub", ".txt").apply { writeText(fileText); deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/$source", file.path, *args).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine() ?: error("stand-in $source did not start")
        port = first.substringAfter("LISTENING ").toInt()
        Thread { reader.forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** The reflector stand-in with OPUS and the given callsign keys. */
        fun reflector(keys: Map<String, String>, port: Int = 0) = StubProcess("ReflectorStub.java",
            "port=$port\ncodecs=OPUS\n" + keys.entries.joinToString("") { "key.${it.key}=${it.value}\n" })
    }
}

/** Runs the main looper until [cond] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Lets [ms] pass while the main looper keeps running. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitUntil { System.currentTimeMillis() > end }
}

/** Another station: a plain ReflectorClient whose callbacks are written down. */
class Station(port: Int, callsign: String, key: String, tg: Long, monitor: List<Long>? = null) :
    ReflectorClient.Callbacks, Closeable {
    val events = CopyOnWriteArrayList<String>()
    val audio = CopyOnWriteArrayList<ByteArray>()
    val client = ReflectorClient(this)

    init {
        client.connect(ReflectorClient.Settings("localhost", port, callsign, key, tg, monitor))
    }

    /** Waits for READY and for the stand-in to take the group selection and UDP heartbeat. */
    fun ready(): Station = apply { awaitEvent("state:${ReflectorClient.STATE_READY}"); Thread.sleep(200) }

    fun awaitEvent(e: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) { e in events }

    override fun onState(state: Int, detail: String?) { events.add("state:$state") }
    override fun onServerInfo(info: MsgParser.ServerInfo) { events.add("info:${info.clientId}:${info.codecs}") }
    override fun onTalkerStart(tg: Long, callsign: String) { events.add("start:$tg:$callsign") }
    override fun onTalkerStop(tg: Long, callsign: String) { events.add("stop:$tg:$callsign") }
    override fun onNodeJoined(callsign: String, tg: Long?) { events.add("joined:$callsign") }
    override fun onNodeLeft(callsign: String, tg: Long?) { events.add("left:$callsign") }
    override fun onError(detail: String) { events.add("error:$detail") }
    override fun onAudioPacket(packet: ByteArray, seq: Int) { audio.add(packet) }
    override fun onAudioFlush() { events.add("flush") }
    override fun close() = client.disconnect()
}

/** Puts a profile in as the settings screen does and makes it active. */
fun putProfile(port: Int, callsign: String, key: String, tg: Long, groups: List<Long>, slot: Int = 0) {
    val ctx = RuntimeEnvironment.getApplication()
    Prefs.saveProfile(ctx, slot, Profile("P${slot + 1}", ConnectionSettings("localhost", port, callsign, key, tg, groups)))
    Prefs.setActiveProfile(ctx, slot)
}

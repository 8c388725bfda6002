package ru.ralsaza.svxremote.audio

import android.Manifest
import android.media.AudioTrack
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import ru.ralsaza.svxremote.MainActivity
import ru.ralsaza.svxremote.R
import ru.ralsaza.svxremote.Station
import ru.ralsaza.svxremote.StubProcess
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.putProfile
import ru.ralsaza.svxremote.settle
import ru.ralsaza.svxremote.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * TX, RX and recording through MainActivity, connected via the reflector stand-in, with a second
 * ReflectorClient as the other station. The Opus codec is the device's: here Robolectric's
 * pass-through MediaCodec, registered with room for a 20 ms frame.
 */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val stub = StubProcess.reflector(mapOf("N0CALL" to "secret", "R2ABC" to "other"))
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var other: Station
    private val played = CopyOnWriteArrayList<ByteArray>()
    /**
     * Called for every write to any AudioTrack; it keeps the written bytes for comparison with
     * what was sent.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _ -> played.add(data) }

    @Before fun setUp() {
        // Both buffers are 4096 bytes, large enough for a 1920-byte frame. Copying input to output
        // unchanged means encoded packets equal the PCM, so payloads can be compared byte for
        // byte.
        val passThrough = ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder("audio/opus", passThrough)
        ShadowMediaCodec.addDecoder("audio/opus", passThrough)
        ShadowAudioTrack.addAudioDataListener(listener)
        // A microphone at a steady level: every sample 1000, delivered in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps 1 ms per 96 bytes, so a 1920-byte frame takes 20 ms. That is 48 16-bit
                // samples per millisecond.
                Thread.sleep(size / 96L)
                // Low byte first, so each sample is read as 1000.
                for (i in offset until offset + size step 2) { buf[i] = 0xE8.toByte(); buf[i + 1] = 0x03 }
                return size
            }
        })
        // Without this permission the microphone could not be opened for push-to-talk.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        controller?.pause()?.stop()?.destroy()
        other.close()
        stub.close()
    }

    private fun connect(): MainActivity {
        putProfile(stub.port, "N0CALL", "secret", 9, listOf(9))
        val a = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        // Power is pressed on the active profile that putProfile just stored.
        a.findViewById<View>(R.id.btn_power).performClick()
        waitUntil { a.findViewById<TextView>(R.id.status_chip).text == a.getString(R.string.status_connected) }
        other = Station(stub.port, "R2ABC", "other", 9).ready()
        return a
    }

    /**
     * Push-to-talk reacts to separate touch down and up events, which a click does not give, so
     * raw MotionEvents are dispatched at a point inside the view.
     */
    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /**
     * 1920 bytes, 960 samples, little-endian; for 1234 (0x04D2) every pair is D2, 04.
     */
    private fun frame(sample: Int) = ByteArray(1920) { if (it % 2 == 0) sample.toByte() else (sample shr 8).toByte() }

    @Test fun pttSendsGainScaledMicAudioAndReleaseFlushes() {
        // Set before connecting; the mic samples of 1000 should arrive doubled.
        Prefs.setMicGain(ctx, 2.0f)
        val a = connect()
        val ptt = a.findViewById<View>(R.id.ptt_button)
        touch(ptt, MotionEvent.ACTION_DOWN)
        assertEquals(a.getString(R.string.ptt_talking), a.findViewById<TextView>(R.id.lbl_tx_state).text.toString())
        // At least three packets must arrive while the button is held before it is released.
        waitUntil { other.audio.size >= 3 }
        touch(ptt, MotionEvent.ACTION_UP)
        // Releasing must send a flush, which the other station logs as an event.
        other.awaitEvent("flush")
        // 1000 × 2.0 = 2000 = 0x07D0, little-endian.
        assertTrue(other.audio.all { p -> p.size == 1920 && p.toList().chunked(2).all { it == listOf(0xD0.toByte(), 0x07.toByte()) } })
        assertEquals(a.getString(R.string.ptt_hint), a.findViewById<TextView>(R.id.lbl_tx_state).text.toString())
    }

    @Test fun playbackWaitsForJitterAndStatsCountGaps() {
        Prefs.setRxJitterMs(ctx, 200)
        val a = connect()
        val sent = frame(1234)
        // Five frames 20 ms apart make 100 ms of audio, below the 200 ms jitter setting.
        repeat(5) { other.client.sendAudio(sent); Thread.sleep(20) }
        // Even after another 300 ms nothing plays, because too little audio is queued.
        settle(300)
        assertTrue("100 ms queued must not play yet", played.isEmpty())
        // Six more frames make 11, or 220 ms, which exceeds 200 ms, so playback starts.
        repeat(6) { other.client.sendAudio(sent); Thread.sleep(20) }
        waitUntil { played.any { it.contentEquals(sent) } }
        val stats = a.findViewById<TextView>(R.id.lbl_rx_stats)
        // 11 packets received and no gaps.
        waitUntil { stats.text == a.getString(R.string.rx_stats_fmt, 11, 0) }
        assertEquals(View.VISIBLE, stats.visibility)
        // The stand-in numbered those 0..10 for this receiver: 12 next skips one.
        a.onAudioPacket(sent, 12)
        waitUntil { stats.text == a.getString(R.string.rx_stats_fmt, 12, 1) }
        // Switching stats off takes effect on the next packet, without reconnecting.
        Prefs.setRxStatsEnabled(ctx, false)
        a.onAudioPacket(sent, 13)
        waitUntil { stats.visibility == View.GONE }
    }

    @Test fun recordingKeepsReceivedAudioOnly() {
        val a = connect()
        val record = a.findViewById<View>(R.id.btn_record)
        val dir = File(a.filesDir, "recordings")
        // Starting and stopping with nothing received must leave no file.
        record.performClick()
        record.performClick()
        assertTrue(dir.listFiles().isNullOrEmpty())
        record.performClick()
        // Nothing is keyed on this side, so the only audio to record is these five received
        // frames.
        repeat(5) { other.client.sendAudio(frame(500)); Thread.sleep(20) }
        other.client.sendAudioFlush()
        waitUntil { played.size >= 5 }
        record.performClick()
        val files = dir.listFiles()!!
        assertEquals(1, files.size)
        // With the pass-through encoder the file holds at least the 5 × 1920 bytes of raw PCM.
        assertTrue(files[0].length() >= 5 * 1920)
    }

    @Test fun encoderFailureEndsTheRecording() {
        // Registered after the pass-through encoder from setUp and before connecting; every encode
        // throws.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> error("encoder failed") })
        val a = connect()
        val record = a.findViewById<View>(R.id.btn_record)
        record.performClick()
        repeat(5) { other.client.sendAudio(frame(500)); Thread.sleep(20) }
        other.client.sendAudioFlush()
        waitUntil { played.size >= 5 }
        // Gives the encoder failure time to reach the screen and end the recording.
        settle(300)
        // The failed recording is over, so the next tap starts a new one.
        record.performClick()
        assertEquals(a.getString(R.string.record_started), ShadowToast.getTextOfLatestToast())
    }
}

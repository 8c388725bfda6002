/*
 * Captures microphone PCM on a daemon worker thread. Each 20 ms frame is scaled by the gain, its
 * peak level is reported, and it is fed to an Opus MediaCodec encoder whose output packets go to
 * onPacket. start opens the recorder and encoder and launches the worker. stop only clears the
 * capturing flag. The worker then queues end-of-stream, drains the encoder, releases both and
 * calls onFinished from its own thread. So onFinished may not have run yet when stop returns.
 */
package ru.ralsaza.svxremote.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import ru.ralsaza.svxremote.audio.RxRecorder.Companion.SAMPLE_RATE
import ru.ralsaza.svxremote.audio.RxRecorder.Companion.TAG

/**
 * Передача (TX): захват микрофона через AudioRecord (48 кГц моно 16-bit, кадры 20 мс),
 * усиление, кодирование в Opus (MediaCodec audio/opus) и выдача пакетов в [onPacket].
 *
 * После [stop] кодер отдаёт остаток, затем вызывается [onFinished] (сигнал конца эфира).
 */
class TxAudio(
    private val gain: Float,
    private val bitrateKbps: Int,
    private val onPacket: (ByteArray) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onFinished: () -> Unit,
) {
    companion object {
        // 20 мс при 48 кГц моно 16-bit: 960 сэмплов × 2 байта.
        const val FRAME_BYTES = 1920
    }

    /**
     * Shared between the caller's thread and the worker. start sets it, stop clears it, and the
     * worker polls it between reads.
     */
    private val capturing = AtomicBoolean(false)
    private var worker: Thread? = null
    private val info = MediaCodec.BufferInfo()

    /** Начать захват. false — микрофон или кодер недоступны. */
    fun start(): Boolean {
        // A second start while capturing does nothing and reports success.
        if (capturing.get()) return true
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            // The buffer holds at least four frames, or the platform minimum if that is larger.
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME_BYTES * 4))
        } catch (e: Exception) {
            Log.e(TAG, "tx AudioRecord failed: ${e.message}")
            return false
        }
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1).apply {
            // 0 оставляет битрейт кодера по умолчанию.
            if (bitrateKbps > 0) setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
        }
        val enc = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "tx encoder failed: ${e.message}")
            // Each failure path releases whatever was already created before returning false,
            // leaving capturing false and no worker running.
            rec.release()
            return false
        }
        try {
            rec.startRecording()
        } catch (e: Exception) {
            Log.e(TAG, "tx startRecording failed: ${e.message}")
            rec.release(); enc.release()
            return false
        }
        // Set before the thread starts, so the worker's first loop check sees it.
        capturing.set(true)
        worker = Thread({ workerLoop(rec, enc) }, "tx-audio").apply { isDaemon = true; start() }
        return true
    }

    /** Остановить захват; остаток кодера и [onFinished] уходят из рабочего потока. */
    fun stop() {
        capturing.set(false)
    }

    private fun workerLoop(rec: AudioRecord, enc: MediaCodec) {
        val pcm = ByteArray(FRAME_BYTES)
        // Presentation time in microseconds, advanced by 20 000 for each queued frame at 48 kHz.
        var ptsUs = 0L
        try {
            while (capturing.get()) {
                var got = 0
                // Reads until a whole frame is filled. A stop in the middle of a frame leaves it
                // partial.
                while (got < FRAME_BYTES && capturing.get()) {
                    val n = rec.read(pcm, got, FRAME_BYTES - got)
                    // A negative read is an AudioRecord error code. The exception leads into the
                    // cleanup below.
                    if (n < 0) throw IllegalStateException("AudioRecord.read=$n")
                    got += n
                }
                // A partial frame left after stop is dropped rather than encoded.
                if (got < FRAME_BYTES) break
                applyGain(pcm)
                onLevel(peakLevel(pcm))
                val inIdx = enc.dequeueInputBuffer(20_000)
                // If no input buffer frees up within 20 ms, the frame is skipped and the timestamp
                // does not advance.
                if (inIdx >= 0) {
                    enc.getInputBuffer(inIdx)?.apply { clear(); put(pcm) }
                    enc.queueInputBuffer(inIdx, 0, FRAME_BYTES, ptsUs, 0)
                    ptsUs += FRAME_BYTES / 2 * 1_000_000L / SAMPLE_RATE
                }
                // A non-blocking drain after each frame passes packets on as soon as the encoder
                // produces them.
                drain(enc, untilEos = false)
            }
            // Конец потока: кодер отдаёт всё, что ещё держит.
            val inIdx = enc.dequeueInputBuffer(20_000)
            if (inIdx >= 0) {
                // An empty buffer carrying the end-of-stream flag makes the encoder emit what it
                // still holds. If no input buffer frees up, that tail is skipped.
                enc.queueInputBuffer(inIdx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(enc, untilEos = true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "tx worker error: ${e.message}")
        } finally {
            // The cleanup runs after a normal end and after an error alike, so onLevel(0) and
            // onFinished always follow the worker's end.
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
            try { enc.stop() } catch (_: Exception) {}
            enc.release()
            onLevel(0f)
            onFinished()
        }
    }

    /** Масштабирует кадр на [gain] с ограничением до 16 бит. */
    private fun applyGain(pcm: ByteArray) {
        for (i in 0 until pcm.size / 2) {
            // The low byte is masked, and the high byte keeps its sign through toInt before the
            // shift. For example, bytes 0x00, 0x40 give 16384, a gain of 2.5 makes that 40960, and
            // the clamp turns it into 32767.
            val s = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
            val v = (s * gain).toInt().coerceIn(-32768, 32767)
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
    }

    private fun drain(enc: MediaCodec, untilEos: Boolean) {
        // Bounds the end-of-stream wait to 500 ms.
        val deadline = System.currentTimeMillis() + 500
        while (true) {
            // In the per-frame case the timeout is zero and returns at once, while the
            // end-of-stream case polls every 10 ms. A format change keeps the loop going in both
            // modes. Any other negative result ends a per-frame drain at once and an end-of-stream
            // drain only after the deadline.
            val outIdx = enc.dequeueOutputBuffer(info, if (untilEos) 10_000L else 0L)
            if (outIdx >= 0) {
                val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // Служебный вывод кодера (codec config) в эфир не уходит.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val out = enc.getOutputBuffer(outIdx)
                    if (out != null) {
                        val packet = ByteArray(info.size)
                        out.position(info.offset)
                        out.get(packet)
                        onPacket(packet)
                    }
                }
                enc.releaseOutputBuffer(outIdx, false)
                if (eos) return
            } else if (outIdx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                (!untilEos || System.currentTimeMillis() > deadline)) {
                return
            }
        }
    }
}

/** Пиковый уровень кадра PCM 16-bit LE, 0..1. */
internal fun peakLevel(pcm: ByteArray): Float {
    // abs(-32768) is 32768, so the result reaches exactly 1.0 only for a full-scale negative
    // sample.
    var p = 0
    for (i in 0 until pcm.size / 2) {
        p = maxOf(p, abs((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)))
    }
    return p / 32768f
}

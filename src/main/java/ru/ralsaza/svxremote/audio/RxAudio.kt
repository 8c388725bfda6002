/*
 * Receives Opus packets on the caller's network thread and decodes each one synchronously into
 * PCM. The frames are appended to a queue that is shared, under lock, with a daemon playback
 * thread. The playback loop waits for the jitter threshold and writes frames to a streaming
 * AudioTrack at real-time pace. It fills gaps with silence while a transmission is active and
 * stops once the queue empties after onFlush. Packet and loss counters are kept for the UI. The
 * decoder, track and thread all start in the constructor, so release must be called to stop them.
 */
package ru.ralsaza.svxremote.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.ralsaza.svxremote.audio.RxRecorder.Companion.SAMPLE_RATE
import ru.ralsaza.svxremote.audio.RxRecorder.Companion.TAG
import ru.ralsaza.svxremote.audio.TxAudio.Companion.FRAME_BYTES

/**
 * Приём (RX): декодирование Opus-пакетов (MediaCodec audio/opus) в PCM 48 кГц моно 16-bit,
 * jitter-буфер и воспроизведение через AudioTrack.
 *
 * Воспроизведение начинается, когда в очереди набралось [jitterMs] звука; очередь держится
 * не длиннее [bufferMs] (старые кадры выбрасываются). Если очередь пустеет посреди передачи,
 * играется тишина. Каждый сыгранный кадр уходит в [onPlayed] (isReal = false для тишины).
 */
class RxAudio(
    private val bufferMs: Int,
    private val jitterMs: Int,
    private val onLevel: (Float) -> Unit,
    private val onPlayed: (pcm: ByteArray, isReal: Boolean) -> Unit,
) {
    companion object {
        // байт PCM на миллисекунду: 48 сэмплов × 2 байта
        const val BYTES_PER_MS = 96
        /**
         * One frame of zeros, written when the queue is empty during a transmission.
         */
        private val SILENCE = ByteArray(FRAME_BYTES)
    }

    /**
     * Guards queue, queuedBytes, inTransmission, playing and lastSeq. It is also the monitor that
     * enqueue and onFlush notify to wake the playback loop.
     */
    private val lock = Object()
    private val queue = ArrayDeque<ByteArray>()
    /**
     * Sum of the byte sizes in queue, updated on every add and remove so the buffer and jitter
     * limits need no scan.
     */
    private var queuedBytes = 0
    /**
     * True from the first packet of a transmission until onFlush.
     */
    private var inTransmission = false
    /**
     * Owned by the playback loop. True while the loop is draining the queue or filling gaps with
     * silence.
     */
    private var playing = false
    @Volatile private var running = true

    // Статистика: принято пакетов и потеряно (по пропускам seq).
    @Volatile var received = 0
        private set
    @Volatile var lost = 0
        private set
    /**
     * -1 means there is no reference yet, so the first packet after construction or onFlush is
     * never counted as a loss.
     */
    private var lastSeq = -1

    private val decoder: MediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
        configure(opusFormat(), null, null, 0)
        start()
    }
    private val info = MediaCodec.BufferInfo()
    /**
     * The buffer holds at least four frames, or the platform minimum if that is larger.
     */
    private val track: AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(maxOf(FRAME_BYTES * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    /**
     * Started in the constructor after the decoder and track exist. The daemon flag keeps the
     * thread from holding the process open.
     */
    private val player = Thread({ playLoop() }, "rx-audio").apply { isDaemon = true; start() }

    /** Заголовок OpusHead и задержки, которые декодер Opus ждёт в csd-0..2. */
    private fun opusFormat(): MediaFormat {
        // The 312 written into this header is the same sample count that csd-1 gives in
        // nanoseconds.
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray()).put(1).put(1).putShort(312).putInt(SAMPLE_RATE)
            .putShort(0).put(0)
        head.flip()
        fun nanos(v: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).flip() as ByteBuffer
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1).apply {
            setByteBuffer("csd-0", head)
            // At 48 kHz this is 312 × 1 000 000 000 / 48 000 = 6 500 000 ns.
            setByteBuffer("csd-1", nanos(312 * 1_000_000_000L / SAMPLE_RATE))
            setByteBuffer("csd-2", nanos(80_000_000L))
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
        }
    }

    /** Пакет из сети (поток UDP): учёт seq, декодирование, постановка в очередь. */
    fun onPacket(packet: ByteArray, seq: Int) {
        synchronized(lock) {
            // Every packet counts as received, even one that is later dropped for lack of a
            // decoder input buffer.
            received++
            if (lastSeq >= 0) {
                // seq 16-битный: после 0xFFFF идёт 0.
                val gap = (seq - lastSeq - 1) and 0xFFFF
                // Only forward gaps below half the seq space count. A last seq of 0xFFFF followed
                // by 1 gives (1 - 65535 - 1) and 0xFFFF = 1 lost, while a repeat of the last seq
                // gives 0xFFFF and is ignored.
                if (gap in 1 until 0x8000) lost += gap
            }
            lastSeq = seq
            inTransmission = true
        }
        // Decoding runs outside the lock, so the playback thread is not blocked by it.
        try {
            val inIdx = decoder.dequeueInputBuffer(20_000)
            // If no input buffer frees up within 20 ms, the packet is dropped without decoding.
            if (inIdx < 0) return
            decoder.getInputBuffer(inIdx)?.apply { clear(); put(packet) }
            decoder.queueInputBuffer(inIdx, 0, packet.size, 0, 0)
            // Collects every frame the decoder has ready, waiting up to 5 ms each time. A format
            // change is skipped, and any other negative index ends the loop.
            while (true) {
                val outIdx = decoder.dequeueOutputBuffer(info, 5_000)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (outIdx < 0) break
                val out = decoder.getOutputBuffer(outIdx)
                if (out != null && info.size > 0) {
                    val pcm = ByteArray(info.size)
                    out.position(info.offset)
                    out.get(pcm)
                    enqueue(pcm)
                }
                decoder.releaseOutputBuffer(outIdx, false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "rx decode error: ${e.message}")
        }
    }

    private fun enqueue(pcm: ByteArray) {
        synchronized(lock) {
            queue.addLast(pcm)
            queuedBytes += pcm.size
            // Drops the oldest frames until the queue fits bufferMs, but always keeps at least
            // one. For example, bufferMs 200 allows 19 200 bytes, which is ten 1920-byte frames.
            while (queuedBytes > bufferMs * BYTES_PER_MS && queue.size > 1) {
                queuedBytes -= queue.removeFirst().size
            }
            lock.notifyAll()
        }
    }

    /** Конец передачи: доиграть очередь и остановиться. */
    fun onFlush() {
        synchronized(lock) {
            inTransmission = false
            // Reset so that the first seq of the next transmission is not compared with the last
            // seq of this one.
            lastSeq = -1
            lock.notifyAll()
        }
    }

    private fun playLoop() {
        track.play()
        // Target time for the next write. Each write adds one frame's duration to it.
        var next = System.nanoTime()
        while (running) {
            val frame: ByteArray?
            synchronized(lock) {
                // The threshold is jitterMs × 96 bytes. For example, jitterMs 60 needs 5760 queued
                // bytes, three 1920-byte frames.
                if (!playing) {
                    // Старт после набора jitterMs звука (или сразу, если передача уже кончилась).
                    playing = queue.isNotEmpty() && (queuedBytes >= jitterMs * BYTES_PER_MS || !inTransmission)
                    // While idle, waits up to 20 ms for data and restarts the pacing clock, so the
                    // first frame after a pause is not followed by catch-up writes.
                    if (!playing) { lock.wait(20); next = System.nanoTime() }
                }
                frame = if (!playing) null else queue.removeFirstOrNull()?.also { queuedBytes -= it.size }
                // An empty queue ends playback only after onFlush. During a transmission it yields
                // null, which is played as silence below.
                if (playing && frame == null && !inTransmission) playing = false
            }
            // Writes nothing when idle or when playback has just ended.
            if (!playing && frame == null) continue
            val pcm = frame ?: SILENCE
            track.write(pcm, 0, pcm.size)
            onLevel(if (frame == null) 0f else peakLevel(pcm))
            // The real flag lets the recorder tell queued audio from filled silence.
            onPlayed(pcm, frame != null)
            // Темп воспроизведения — реальное время звука, даже если write() не блокирует.
            next += pcm.size / 2 * 1_000_000_000L / SAMPLE_RATE
            // At 48 kHz, a 1920-byte frame is 960 samples and moves next forward by 20 ms. The
            // loop sleeps only while ahead, so a late loop catches up without waiting.
            val sleepMs = (next - System.nanoTime()) / 1_000_000
            if (sleepMs > 0) Thread.sleep(sleepMs)
        }
    }

    fun release() {
        // The loop sees running on its next pass. join waits up to one second, and then the track
        // and decoder are stopped and released.
        running = false
        player.join(1000)
        try { track.stop() } catch (_: Exception) {}
        track.release()
        try { decoder.stop() } catch (_: Exception) {}
        decoder.release()
    }
}

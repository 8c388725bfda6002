package ru.ralsaza.svxremote.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Писатель входящего аудио (RX от трансивера) в OGG/Opus файл.
 *
 * Кодирует Opus (audio/opus, 48 кГц, моно) в контейнер OGG (MediaMuxer
 * MUXER_OUTPUT_OGG) средствами Android-API.
 *
 * На вход ожидается PCM 48 кГц моно 16-bit.
 *
 * PTS растёт только по поданным кадрам, поэтому паузы в файл не попадают.
 * Если не было записано ни одного кадра, файл удаляется при остановке.
 */
class RxRecorder {

    companion object {
        const val TAG = "SVXRemote"
        const val SAMPLE_RATE = 48000
        const val CHANNELS = 1
    }

    private val recording = AtomicBoolean(false)
    private var worker: Thread? = null
    @Volatile private var muxer: MediaMuxer? = null
    @Volatile private var encoder: MediaCodec? = null
    private var trackIndex = -1
    private var muxStarted = false
    // был ли записан в файл хотя бы один кадр
    private var wroteAny = false
    // очередь PCM-кадров для кодера.
    private val queue = LinkedBlockingDeque<ByteArray>()
    // счётчик PTS: растёт только по числу поданных кадров, поэтому
    // паузы в контейнер не попадают.
    private var ptsUs = 0L
    // путь текущего файла записи ("" если не пишем)
    var filePath: String = ""
        private set
    val isRecording: Boolean get() = recording.get()

    /** Начать запись в [dir]. Путь к файлу — в [filePath]. No-op если уже пишем. */
    fun start(dir: File): Boolean {
        // Returns true if already recording and keeps the current file.
        if (recording.get()) return true
        val recDir = File(dir, "recordings").also { if (!it.exists()) it.mkdirs() }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        filePath = File(recDir, "rec_$stamp.ogg").absolutePath
        val mux = try {
            MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
        } catch (e: Exception) {
            Log.e(TAG, "recorder muxer create failed: ${e.message}")
            return false
        }
        val fmt = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_OPUS)
            setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE)
            setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNELS)
            setInteger(MediaFormat.KEY_BIT_RATE, 32000)
            // 1920 bytes is 20 ms at 48 kHz mono 16-bit: 960 samples × 2 bytes.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920) // 1 фрейм PCM
        }
        val enc = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "recorder encoder create failed: ${e.message}")
            // The muxer is released so a failed start leaves no open muxer behind.
            try { mux.release() } catch (_: Exception) {}
            return false
        }
        muxer = mux; encoder = enc
        trackIndex = -1; muxStarted = false; ptsUs = 0L; wroteAny = false
        queue.clear(); recording.set(true)
        // Daemon thread, so it does not keep the process alive.
        worker = Thread({ workerLoop() }, "rx-recorder").apply { isDaemon = true; start() }
        Log.d(TAG, "recorder started -> $filePath")
        return true
    }

    /** Подать кадр PCM. No-op если не пишем или кадр не реальный. */
    fun feed(pcm: ByteArray, isReal: Boolean) {
        if (!recording.get()) return
        if (!isReal) return   // нереальные кадры в файл не пишем
        // The queue is unbounded, so frames pile up if the worker falls behind.
        queue.offer(pcm)
    }

    private val info = MediaCodec.BufferInfo()

    private fun workerLoop() {
        val enc = encoder ?: return
        val mux = muxer ?: return
        try {
            // Keeps running after stop until the queue is empty, so frames queued before stop
            // still reach the encoder.
            while (recording.get() || queue.isNotEmpty()) {
                try {
                    val pcm = queue.poll()
                    if (pcm != null) {
                        val inIdx = enc.dequeueInputBuffer(1000)
                        if (inIdx >= 0) {
                            val inBuf = enc.getInputBuffer(inIdx) ?: continue
                            inBuf.clear()
                            inBuf.put(pcm)
                            // For a 1920-byte frame: 960 samples × 1,000,000 / 48000 = 20,000 µs,
                            // so PTS advances 20 ms per frame.
                            enc.queueInputBuffer(inIdx, 0, pcm.size, ptsUs, 0)
                            // ptsUs += длительность кадра в мкс (16-bit моно)
                            ptsUs += (pcm.size / 2 * 1000000L / SAMPLE_RATE)
                        } else {
                            // энкодер занят — вернуть кадр в начало очереди и дать стоку его разобрать
                            queue.offerFirst(pcm); Thread.sleep(2)
                        }
                    }
                    drainEncoder(enc, mux, drainAll = false)
                } catch (e: Exception) {
                    // Any error ends the loop and the recording; the finally block still drains and
                    // closes everything.
                    Log.e(TAG, "recorder worker error: ${e.message}"); recording.set(false); break
                }
            }
        } finally {
            // конец потока, сливаем остаток и закрываем муксер
            try {
                val eosIdx = enc.dequeueInputBuffer(10_000)
                if (eosIdx >= 0) enc.queueInputBuffer(eosIdx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drainEncoder(enc, mux, drainAll = true)
            } catch (_: Exception) {}
            try { enc.stop() } catch (_: Exception) {}
            try { enc.release() } catch (_: Exception) {}
            // stop() is called only if the muxer was started; a muxer that never got a track is
            // just released.
            if (muxStarted) try { mux.stop() } catch (_: Exception) {}
            try { mux.release() } catch (_: Exception) {}
            encoder = null; muxer = null
            Log.d(TAG, "recorder stopped -> $filePath")
        }
    }

    private fun drainEncoder(enc: MediaCodec, mux: MediaMuxer, drainAll: Boolean) {
        // With drainAll the pass waits up to 100 ms for each output and ends at end of stream.
        val timeoutUs = if (drainAll) 100_000L else 1000L
        while (true) {
            val outIdx = enc.dequeueOutputBuffer(info, timeoutUs)
            when {
                outIdx >= 0 -> {
                    if (info.size > 0) {
                        // The muxer takes a track only before start(). The track is therefore
                        // added from outputFormat, and the muxer started, on the first non-empty
                        // output.
                        if (trackIndex < 0) {
                            trackIndex = mux.addTrack(enc.outputFormat)
                            mux.start(); muxStarted = true
                            Log.d(TAG, "recorder muxer track added, started")
                        }
                        val outBuf = enc.getOutputBuffer(outIdx)
                        if (outBuf != null) {
                            // Narrows the buffer to this sample's bytes before handing it to the
                            // muxer.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            mux.writeSampleData(trackIndex, outBuf, info)
                            wroteAny = true
                        }
                    }
                    enc.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                // Without drainAll any negative index ends this pass, including a format change.
                // The track is taken from outputFormat once data arrives.
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                else -> if (!drainAll) return
            }
        }
    }

    /** Остановить запись и закрыть файл; пустой файл удаляется. */
    fun stop() {
        if (!recording.get()) return
        recording.set(false)
        // дать воркеру слить остаток и закрыть файл; ждём не дольше 4 с
        worker?.let { t -> if (t.isAlive) try { t.join(4000) } catch (_: InterruptedException) {} }
        worker = null
        // The muxer may already have created the file; if no sample was written, the file is
        // deleted.
        if (!wroteAny) {
            try {
                val file = File(filePath)
                if (file.exists()) file.delete()
            } catch (_: Exception) {}
        }
    }
}

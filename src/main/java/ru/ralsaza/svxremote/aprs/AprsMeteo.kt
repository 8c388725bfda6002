package ru.ralsaza.svxremote.aprs

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * AprsMeteo — подключается к APRS-IS и принимает метео-фреймы:
 *  1) если есть координаты → `r/LAT/LON/250`
 *  2) иначе → `b/SVX/250`
 * Если за окно ожидания не пришло ни одного фрейма, переключается на следующий сервер.
 * Парсит температуру (`_…t`) → «Температура: 23 °C».
 */
class AprsMeteo(
    private val coords: Pair<Double, Double>?,   // (lat, lon)
    private val onWeather: (String) -> Unit
) {
    private val tag = "AprsMeteo"
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var worker: Thread? = null
    // True only on the thread that the last start() began, so a thread left from before a stop()
    // ends instead of running beside the new one.
    private val running get() = worker === Thread.currentThread()
    private var hostIdx = 0

    fun start() {
        if (worker != null) return
        Thread({ run() }, "aprs-meteo").also { worker = it }.start()
    }
    /**
     * Only clears the worker. The thread exits once the current read or the 30 s sleep returns.
     */
    fun stop() { worker = null }

    private fun run() {
        while (running) {
            try { runOnce() } catch (e: Exception) {
                if (running) Log.d(tag, "err: ${e.message}")
            }
            if (!running) break
            // A 30 s pause separates sessions, whether the last one failed or ended normally; an
            // interrupt during it ends the thread.
            try { Thread.sleep(30_000) } catch (e: InterruptedException) { break }
        }
    }

    private fun runOnce() {
        val sock = Socket()
        try {
            val host = APRS_HOSTS[hostIdx % APRS_HOSTS.size]
            // A server that can't be reached counts as one without data: the next try goes to the
            // next server.
            try { sock.connect(InetSocketAddress(host, APRS_PORT), 10_000) }
            catch (e: Exception) { hostIdx = (hostIdx + 1) % APRS_HOSTS.size; throw e }
            // If no line arrives for 90 s, readLine throws SocketTimeoutException, which ends the
            // session below.
            sock.soTimeout = 90_000

            val filter = if (coords != null)
                "r/${coords.first}/${coords.second}/250" else "b/SVX/250"
            val login = "user $APRS_CALL pass ${passcode(APRS_CALL)} filter $filter\r\n"
            sock.getOutputStream().write(login.toByteArray())
            sock.getOutputStream().flush()
            Log.d(tag, "connected to $host, filter=$filter")

            val br = BufferedReader(InputStreamReader(sock.getInputStream()))
            var lastData = System.currentTimeMillis()
            var gotData = false
            val firstDeadline = 15 * 60 * 1000L

            // Пока не пришло ни одного фрейма, ждём не дольше окна
            // (15 мин для первого сервера, 3 мин для остальных), затем
            // разрываем сессию и переключаемся на следующий сервер.
            while (running) {
                val line = try { br.readLine() } catch (e: SocketTimeoutException) { break }
                    ?: break
                if (line.startsWith("#")) {
                    if (line.contains("logresp")) {
                        val serverName = line.substringAfter("server", "?").trim()
                        Log.d(tag, "server=$serverName")
                    }
                    val window = if (hostIdx % APRS_HOSTS.size == 0)
                        firstDeadline else 3 * 60 * 1000L
                    // lastData is set only at connect, so the window counts from connect. It is
                    // checked only when a '#' line arrives.
                    if (!gotData && System.currentTimeMillis() - lastData > window) break
                    continue
                }
                gotData = true
                val wx = parse(line)
                if (wx != null) {
                    Log.d(tag, "wx: $wx RAW=${line.length} $line")
                    // onWeather always runs on the main thread.
                    main.post { onWeather(wx) }
                }
            }
            // были данные — в следующий раз снова первый сервер, иначе следующий
            hostIdx = if (gotData) 0 else (hostIdx + 1) % APRS_HOSTS.size
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    // ---- парсинг TNC2: ЗАГОЛОВОК:BODY ----
    private fun parse(line: String): String? {
        if (line.startsWith("#")) return null
        if (line.isEmpty()) return null
        val gt = line.indexOf('>')
        // With no '>', gt is -1 and the search starts at the first char of the line.
        val colon = line.indexOf(':', gt)
        if (colon < 0 || colon + 1 >= line.length) return null
        val body = line.substring(colon + 1)
        if (body.isEmpty()) return null
        val dt = body[0]
        // Only position reports with '!', '/', '@' or '=' are read for weather.
        if (dt != '!' && dt != '/' && dt != '@' && dt != '=') return null

        val temp = parseTemp(body)  // APRS-IS отдаёт °F → пересчёт ниже
        if (temp != null) {
            val tempC = normalizeTemp(temp)
            return "WX ${line.substringBefore('>')} Температура: ${Math.round(tempC)} °C"
        }
        return null
    }

    // °F (APRS) → °C по формуле (x − 32) × 5/9
    private fun normalizeTemp(f: Double) = (f - 32.0) * 5.0 / 9.0

    // Температура: APRS-IS шлёт в °F.
    private fun parseTemp(body: String): Double? {
        val u = body.indexOf('_')
        if (u >= 0 && u + 1 < body.length) {
            val rest = body.substring(u + 1)
            rest.substringBefore(' ').let { m ->
                Regex("[tT]([+-]?)(\\d{2,3})").find(m)?.let {
                    return (if (it.groupValues[1] == "-") -1 else 1) * it.groupValues[2].toInt().toDouble()
                }
            }
        }
        return null
    }

    // стандартный APRS-IS passcode
    private fun passcode(call: String): Int {
        var hash = 0x73e2
        for (c in call.uppercase()) { hash = (hash xor (c.code shl 8)) and 0xFFFF; hash = (hash * 137) and 0xFFFF }
        // The result is kept to 15 bits, so it lies in 0..32767.
        return hash and 0x7FFF
    }

    companion object {
        private val APRS_HOSTS = listOf(
            "rotate.radiorubka.org",   // основной сервер
            "rotate.aprs2.net"         // запасной сервер
        )
        private const val APRS_PORT = 14580
        // позывной для входа на APRS-IS
        private const val APRS_CALL = "SVX"
    }
}

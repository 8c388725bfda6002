package ru.ralsaza.svxremote.proto

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Полноценный SvxLink Reflector V2 клиент (TCP управление + UDP аудио).
 *
 * Жизненный цикл: один вызов [connect] запускает фоновое переподключение
 * (авто-реконнект каждые [RECONNECT_DELAY_MS]). Вызов [disconnect] или
 * фатальная ошибка (сервер не поддерживает V2 / неверный ключ) вырубают
 * цикл. Все колбэки приходят не на UI-потоке — UI должен сам postить в
 * главный поток, если нужно.
 */
class ReflectorClient(private val cb: Callbacks) {

    interface Callbacks {
        fun onState(state: Int, detail: String? = null)
        fun onServerInfo(info: MsgParser.ServerInfo)
        fun onTalkerStart(tg: Long, callsign: String)
        fun onTalkerStop(tg: Long, callsign: String)
        fun onNodeJoined(callsign: String, tg: Long?)
        fun onNodeLeft(callsign: String, tg: Long?)
        fun onError(detail: String)
        fun onAudioPacket(packet: ByteArray, seq: Int)
        fun onAudioFlush()
    }

    data class Settings(
        val host: String,
        val port: Int,
        val callsign: String,
        val authKey: String,
        val talkGroup: Long,
        val monitorTgs: List<Long>? = null
    )

    companion object {
        const val TAG = "SVXRemote"
        const val CLIENT_SW_INFO = "SVXHomyak"
        // Версия клиента, сообщаемая серверу (MsgNodeInfo)
        val CLIENT_SW_VERSION = "1.0.15"
        const val TCP_HEARTBEAT_INTERVAL_MS = 2000L
        const val UDP_HEARTBEAT_INTERVAL_MS = 4000L
        const val RECONNECT_DELAY_MS = 5000L
        const val TCP_CONNECT_TIMEOUT_MS = 8000

        const val STATE_DISCONNECTED = 0
        const val STATE_CONNECTING = 1
        const val STATE_TCP_CONNECTED = 2
        const val STATE_WAIT_CHALLENGE = 3
        const val STATE_WAIT_AUTH_OK = 4
        const val STATE_WAIT_SERVER_INFO = 5
        const val STATE_READY = 6
        const val STATE_AUTH_FAILED = 7
        const val STATE_ERROR = 8
    }

    private val running = AtomicBoolean(false)
    private val manualDisconnect = AtomicBoolean(false)
    @Volatile private var fatal = false
    @Volatile private var everReady = false
    // Монитор для досрочного пробуждения ожиданий при остановке.
    private val stopEvent = Object()
    private val tcpLock = Any()
    // The reconnect thread of the last connect(); an earlier one leaves its loop.
    @Volatile private var reconnectThread: Thread? = null

    @Volatile private var tcpSocket: Socket? = null
    private var udpSocket: DatagramSocket? = null
    @Volatile private var resolvedAddr: InetAddress? = null
    @Volatile private var clientId: Int = 0
    @Volatile private var seqCounter: Int = 0
    @Volatile private var state: Int = 0
    @Volatile private var settings: Settings? = null
    @Volatile private var serverCodecs: List<String> = emptyList()

    fun isRunning(): Boolean = running.get()
    fun serverCodecs(): List<String> = serverCodecs

    @Synchronized
    fun connect(settings: Settings) {
        this.settings = settings
        manualDisconnect.set(false)
        fatal = false
        everReady = false
        // Clearing running, waking waits and closing the sockets makes the previous session's
        // threads leave their loops. running is set again right afterwards for the new thread, so
        // the previous reconnect thread also stops once it is no longer reconnectThread.
        if (running.get()) {
            running.set(false)
            synchronized(stopEvent) { stopEvent.notifyAll() }
            abortSockets()
        }
        running.set(true)
        state = STATE_DISCONNECTED
        seqCounter = 0
        cb.onState(state)

        Thread({
            try {
                reconnectLoop()
            } catch (e: Exception) {
                // Any exception escaping the loop ends the client with STATE_ERROR and no further
                // retries.
                running.set(false)
                cb.onState(STATE_ERROR, e.message ?: "internal error")
            }
        }, "svx-reconnect").apply { isDaemon = true }.also { reconnectThread = it }.start()
    }

    @Synchronized
    fun disconnect() {
        manualDisconnect.set(true)
        running.set(false)
        // A manual stop clears fatal, so a later connect() starts without the earlier refusal.
        fatal = false
        synchronized(stopEvent) { stopEvent.notifyAll() }
        abortSockets()
        cb.onState(STATE_DISCONNECTED)
    }

    private fun abortSockets() {
        try { tcpSocket?.close() } catch (_: Exception) {}
        try { udpSocket?.close() } catch (_: Exception) {}
    }

    fun sendAudio(packet: ByteArray) {
        val sock = udpSocket ?: return
        val cfg = settings ?: return
        // clientId stays 0 until server info arrives. Until then audio is dropped, because the
        // server cannot attribute it.
        if (clientId == 0) return
        udpSend(sock, cfg, MsgBuilder.udpAudio(clientId, nextSeq(), packet))
    }

    /** Переключить активную группу на лету. */
    fun selectGroup(tg: Long) {
        val sock = tcpSocket
        if (sock == null || !running.get()) {
            Log.d(TAG, "selectGroup tg=$tg skipped (sock=${sock != null} running=${running.get()})")
            return
        }
        try {
            Log.d(TAG, "selectGroup tg=$tg")
            sendTcp(sock, MsgBuilder.selectTg(tg))
        } catch (e: Exception) {
            Log.w(TAG, "selectGroup send failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Сообщить серверу полный список TG для мониторинга (monitor set).
     * Безопасно вызывать при любом состоянии:
     * если соединения нет — просто не отправится.
     */
    fun setMonitorTgs(tgs: List<Long>) {
        val sock = tcpSocket
        if (sock == null || !running.get()) {
            Log.d(TAG, "setMonitorTgs $tgs skipped (sock=${sock != null} running=${running.get()})")
            return
        }
        try {
            Log.d(TAG, "setMonitorTgs $tgs")
            sendTcp(sock, MsgBuilder.tgMonitor(tgs))
        } catch (e: Exception) {
            Log.w(TAG, "setMonitorTgs failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Сигнал серверу: эфир закончен, освободить канал. */
    fun sendAudioFlush() {
        val sock = udpSocket
        val cfg = settings
        if (sock == null || cfg == null || clientId == 0) {
            Log.w(TAG, "sendAudioFlush skipped (sock=${sock != null} s=${cfg != null} id=$clientId)")
            return
        }
        Log.d(TAG, "sendAudioFlush")
        udpSend(sock, cfg, MsgBuilder.udpFlush(clientId, nextSeq()))
    }

    @Synchronized
    private fun nextSeq(): Int {
        val s = seqCounter
        // The sequence wraps at 16 bits. After 0xFFFF (65535) the next value is 0.
        seqCounter = (seqCounter + 1) and 0xFFFF
        return s
    }

    // ===== Reconnect loop =====

    private fun reconnectLoop() {
        while (running.get() && reconnectThread === Thread.currentThread()) {
            val permanent = tryConnectOnce()
            // true means the client was stopped while the session was running. The while condition
            // then exits without the reconnect delay.
            if (permanent) continue
            // Stopped by disconnect() or stopFatal(). Skip the delay and let the thread end.
            if (!running.get()) break
            waitForReconnect()
        }
    }

    /** Ждёт [RECONNECT_DELAY_MS] до следующей попытки, но просыпается досрочно по disconnect(). */
    private fun waitForReconnect() {
        val deadline = System.currentTimeMillis() + RECONNECT_DELAY_MS
        synchronized(stopEvent) {
            // The loop re-checks the deadline after every wait, so a wakeup without a stop still
            // sleeps the full delay. disconnect()'s notifyAll clears running and ends it early.
            while (running.get() && System.currentTimeMillis() < deadline) {
                try {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) break
                    stopEvent.wait(remaining)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    /** @return true — сессия закончилась при остановленном клиенте. */
    private fun tryConnectOnce(): Boolean {
        // fatal is only cleared by connect() or disconnect(). stopFatal also clears running, so
        // the loop ends instead of spinning.
        if (fatal) return false                       // фатальная ошибка — retry бесполезен
        val cfg = settings ?: return false          // не сконфигурировано — ждём
        cb.onState(STATE_CONNECTING)
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(cfg.host, cfg.port), TCP_CONNECT_TIMEOUT_MS)
            // disconnect() or a new connect() was called during the blocking connect. running is
            // false or this thread is no longer reconnectThread, so returning false ends the loop.
            if (!running.get() || reconnectThread !== Thread.currentThread()) { socket.close(); return false }
            // Resolved separately for UDP sends, which reuse this address instead of resolving per
            // packet.
            resolvedAddr = InetAddress.getByName(cfg.host)
            tcpSocket = socket
            state = STATE_TCP_CONNECTED
            cb.onState(STATE_TCP_CONNECTED)

            // The sender thread sends the protocol version first. This thread then reads replies
            // until the socket breaks or is closed.
            startTcpSenderThread(socket, cfg)
            runTcpLoop(socket, cfg)
        } catch (e: Exception) {
            // This covers connect timeouts, read-loop exceptions and oversized frames. running is
            // unchanged, so the loop retries after the delay.
            try { socket.close() } catch (_: Exception) {}
            // A reconnect thread that a new connect() replaced reports nothing over its session.
            if (reconnectThread === Thread.currentThread()) cb.onState(STATE_ERROR, e.message ?: "connect failed")
            return false
        }
        // runTcpLoop вернулся — обрыв сокета.
        return !running.get()  // если running ещё true — просто тупо обрыв, продолжим реконнект
    }

    private fun startTcpSenderThread(socket: Socket, s: Settings) {
        Thread({
            try {
                // Hello
                sendTcp(socket, MsgBuilder.protoVer())
                // Периодические heartbeats — тред завершится когда socket.close().
                runHeartbeats(socket)
            } catch (_: Exception) {
                // socket closed / IO error — runTcpLoop сам обнаружит и выйдет.
            }
        }, "svx-tcp-send").apply { isDaemon = true }.start()
    }

    private fun runHeartbeats(socket: Socket) {
        // Ждём до READY, проверяя каждые 50 мс состояние.
        while (running.get() && !socket.isClosed && state < STATE_READY) {
            waitForStop(50)
        }
        var lastUdp = 0L
        while (running.get() && !socket.isClosed) {
            // TCP heartbeat (control plane keepalive)
            sendTcp(socket, MsgBuilder.heartbeat())
            // UDP heartbeat отдельным периодом — раз в UDP_HEARTBEAT_INTERVAL_MS.
            val now = System.currentTimeMillis()
            // lastUdp starts at 0, so the first tick sends a UDP heartbeat at once if clientId is
            // known. Later ones are checked once per 2000 ms TCP tick, so they go out at least
            // 4000 ms apart, rounded up to whole ticks.
            if (now - lastUdp > UDP_HEARTBEAT_INTERVAL_MS) {
                udpSocket?.let { sock ->
                    settings?.let { cfg ->
                        if (clientId != 0) udpSend(sock, cfg, MsgBuilder.udpHeartbeat(clientId, nextSeq()))
                    }
                }
                lastUdp = now
            }
            waitForStop(TCP_HEARTBEAT_INTERVAL_MS)
        }
    }

    // ===== TCP receive loop (blocks until socket closed) =====

    /** @return true если покинули loop по желанию (running=false), false при обрыве/ошибке */
    private fun runTcpLoop(socket: Socket, s: Settings): Boolean {
        // Фаза ожидания challenge (state перейдёт после HELLO).
        state = STATE_WAIT_CHALLENGE
        cb.onState(STATE_WAIT_CHALLENGE)

        val input = socket.getInputStream()
        val chunk = ByteArray(8 * 1024)
        val buf = ByteArray(1024 * 1024)
        var bufLen = 0

        while (running.get() && !socket.isClosed) {
            val n: Int
            try {
                n = input.read(chunk)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                // disconnect() closes the socket to unblock read(). With running false no
                // "connection lost" is reported.
                if (running.get()) onTcpBreak()
                return false
            }
            if (n <= 0) {
                if (running.get()) onTcpBreak()
                return false
            }
            // A frame occupies 4 + frameLen bytes of buf, and incoming bytes are appended before
            // they are parsed. Anything that would overflow the 1 MiB buffer ends the session:
            // fatally before the first READY, otherwise with a reconnect.
            if (bufLen + n > buf.size) return protocolError("Кадр протокола слишком большой")
            System.arraycopy(chunk, 0, buf, bufLen, n)
            bufLen += n

            // parseFrames may stop mid-buffer at a partial frame. The remainder is shifted to
            // index 0 and kept until the next read completes it. A -1 (aborted session) is never
            // subtracted; the outer loop then ends once running is false or the socket is closed.
            while (true) {
                val consumed = parseFrames(buf, bufLen, socket, s)
                if (consumed > 0) {
                    bufLen -= consumed
                    System.arraycopy(buf, consumed, buf, 0, bufLen)
                }
                if (consumed > 0 && bufLen > 0) continue
                break
            }
        }
        return true
    }

    /** @return байт обработано из буфера, [0; len] (-1 = сессия прервана) */
    private fun parseFrames(buf: ByteArray, len: Int, socket: Socket, s: Settings): Int {
        var pos = 0
        while (len - pos >= 4) {
            // The frame length is a 4-byte big-endian prefix. For example, bytes 00 00 01 02 give
            // a payload of 258 bytes after the 4-byte header.
            val frameLen = ((buf[pos].toLong() and 0xFF) shl 24) or
                ((buf[pos + 1].toLong() and 0xFF) shl 16) or
                ((buf[pos + 2].toLong() and 0xFF) shl 8) or
                (buf[pos + 3].toLong() and 0xFF)
            // This exception is thrown outside handleMessage's try. It escapes runTcpLoop and
            // reaches the catch in tryConnectOnce, which reports STATE_ERROR and lets the loop
            // retry.
            if (frameLen > 1_048_576L) throw IllegalArgumentException("frame too large")
            // An incomplete frame is left unconsumed, so pos marks where the next read resumes.
            if (len - pos - 4 < frameLen) break
            val start = pos + 4
            val end = start + frameLen.toInt()
            val payload = buf.copyOfRange(start, end)
            if (!handleMessage(RcMessage.fromPayload(payload), socket, s)) return -1
            pos = end
        }
        return pos
    }

    /** @return false → сессию нужно прервать. */
    private fun handleMessage(msg: RcMessage, socket: Socket, s: Settings): Boolean {
        try {
            when (msg.type) {
                ReflectorProtocol.MSG_PROTO_VER_DOWNGRADE -> {
                    // Сервер понижает версию протокола — мы не поддерживаем.
                    return stopFatal("Сервер требует протокол ниже v2")
                }
                ReflectorProtocol.MSG_AUTH_CHALLENGE -> {
                    // Auth challenge
                    val reader = BinReader(msg.fields)
                    val len = reader.u16()
                    val challenge = reader.bytes(len)
                    // The challenge must be exactly 20 bytes. Anything else stops the client
                    // without retry.
                    if (challenge.size != ReflectorProtocol.AUTH_CHALLENGE_LENGTH) return stopFatal("Неверный challenge от сервера")
                    state = STATE_WAIT_AUTH_OK
                    cb.onState(STATE_WAIT_AUTH_OK)
                    // Locale.ROOT keeps upper-casing independent of the device language, for
                    // example the Turkish dotted/dotless i.
                    val cs = s.callsign.uppercase(Locale.ROOT)
                    sendTcp(socket, MsgBuilder.authResponse(cs, s.authKey, challenge))
                }
                ReflectorProtocol.MSG_AUTH_OK -> {
                    // Auth OK
                    state = STATE_WAIT_SERVER_INFO
                    cb.onState(STATE_WAIT_SERVER_INFO)
                }
                ReflectorProtocol.MSG_SERVER_INFO -> {
                    // Server info
                    val info = MsgParser.serverInfo(msg.fields)
                    // clientId and codecs are stored before READY is announced, so callbacks
                    // reacting to READY can already send audio.
                    clientId = info.clientId
                    serverCodecs = info.codecs
                    cb.onServerInfo(info)
                    state = STATE_READY
                    everReady = true              // сессия дошла до готовности — реконнект разрешён
                    cb.onState(STATE_READY)

                    sendTcp(socket, MsgBuilder.nodeInfo(CLIENT_SW_INFO, CLIENT_SW_VERSION))
                    val monitor = s.monitorTgs
                    // Both branches select talkGroup first. An empty or missing monitor list falls
                    // back to monitoring talkGroup alone.
                    if (monitor != null && monitor.isNotEmpty()) {
                        sendTcp(socket, MsgBuilder.selectTg(s.talkGroup))
                        sendTcp(socket, MsgBuilder.tgMonitor(monitor))
                    } else {
                        // Fallback: одна подписка на активную TG.
                        sendTcp(socket, MsgBuilder.selectTg(s.talkGroup))
                        sendTcp(socket, MsgBuilder.tgMonitor(listOf(s.talkGroup)))
                    }

                    // UDP is opened only after server info, since every UDP message carries
                    // clientId.
                    openUdp(s)
                }
                ReflectorProtocol.MSG_ERROR -> {
                    // MSG_ERROR:
                    //   • до READY в повторной сессии (everReady) — ошибка и разрыв, реконнект продолжится;
                    //   • до READY в первой сессии — отказ во входе (неверный ключ / callsign), фатально;
                    //   • после READY — показать, не рвать сессию.
                    val message = MsgParser.errorMessage(msg.fields)
                    Log.w(TAG, "MSG_ERROR: $message (state=$state, everReady=$everReady)")
                    if (state < STATE_READY) {
                        if (everReady) {
                            cb.onState(STATE_ERROR,
                                message.ifEmpty { "Переподключение" })
                            abortSockets()
                            return false
                        }
                        // Помечаем fatal, чтобы авто-реконнект прекратил долбить.
                        return stopFatal(message.ifEmpty { "Access denied" })
                    }
                    // Эфирная ошибка после READY — показать, не рвать сессию.
                    cb.onError(message)
                }
                ReflectorProtocol.MSG_TALKER_START -> {
                    // Talker start
                    val t = MsgParser.talker(msg.fields)
                    cb.onTalkerStart(t.tg, t.callsign)
                }
                ReflectorProtocol.MSG_TALKER_STOP -> {
                    // Talker stop
                    val t = MsgParser.talker(msg.fields)
                    cb.onTalkerStop(t.tg, t.callsign)
                }
                ReflectorProtocol.MSG_NODE_JOINED -> {
                    // Node joined
                    val (cs, tg) = parseNodeEvent(msg.fields)
                    cb.onNodeJoined(cs, tg)
                }
                ReflectorProtocol.MSG_NODE_LEFT -> {
                    // Node left
                    val (cs, tg) = parseNodeEvent(msg.fields)
                    cb.onNodeLeft(cs, tg)
                }
            }
        } catch (e: Exception) {
            // Сбой разбора кадра: после готовности — разрыв с реконнектом, до неё — фатально.
            if (everReady) {
                cb.onState(STATE_ERROR, "Ошибка протокола: ${e.message}")
                abortSockets()
                return false
            } else {
                return stopFatal("Ошибка протокола: ${e.message}")
            }
        }
        return true
    }

    private fun parseNodeEvent(fields: ByteArray): Pair<String, Long?> {
        return try {
            val r = BinReader(fields)
            val cs = r.str().ifEmpty { "?" }
            // TG необязателен: при ошибке чтения оставляем позывной.
            val tg = try { r.str().toLongOrNull() } catch (_: Exception) { null }
            Pair(cs, tg)
        } catch (_: Exception) {
            Pair("?", null)
        }
    }

    private fun parseSimpleString(fields: ByteArray): String {
        return try {
            BinReader(fields).str().ifEmpty { "?" }
        } catch (_: Exception) {
            "?"
        }
    }

    /** Протокольная ошибка: после готовности — разрыв сокетов и реконнект,
     *  до неё — фатальная остановка. */
    private fun protocolError(detail: String): Boolean {
        if (everReady) {
            cb.onState(STATE_ERROR, detail)
            abortSockets()
        } else {
            stopFatal(detail)
        }
        return false
    }

    /** Обрыв TCP → «Соединение потеряно». При ручном
     *  disconnect() (manualDisconnect) статус не сообщаем. */
    private fun onTcpBreak() {
        // manualDisconnect suppresses the "connection lost" report when the break was caused by
        // disconnect().
        if (!manualDisconnect.get()) {
            cb.onState(STATE_ERROR, "Соединение потеряно")
        }
        abortSockets()
    }

    /** Фатальная ошибка авторизации/протокола: выставляем `fatal`, чтобы reconnect
     *  ПРЕКРАТИЛ долбить сервер — пока не дёрнут connect() снова. */
    private fun stopFatal(detail: String): Boolean {
        // fatal survives until the next connect(), which clears it together with everReady.
        fatal = true
        running.set(false)
        cb.onState(STATE_AUTH_FAILED, detail)
        abortSockets()
        return false
    }

    // ===== UDP lifecycle =====

    private fun openUdp(s: Settings) {
        try {
            // Closing a previous UDP socket makes its receive loop exit through the isClosed
            // check.
            stopUdp()
            val ds = DatagramSocket()    // локальный эфемерный порт
            udpSocket = ds
            Log.d(TAG, "UDP bound port=${ds.localPort}")
            // Первый heartbeat сразу после открытия сокета.
            val addr = resolvedAddr ?: InetAddress.getByName(s.host)
            // The first heartbeat registers this local port with the server before any audio
            // arrives.
            sendRawUdp(ds, addr, s.port, MsgBuilder.udpHeartbeat(clientId, nextSeq()))

            Thread({ runUdpLoop(ds) }, "svx-udp").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            cb.onError("UDP: ${e.message}")
        }
    }

    private fun stopUdp() {
        try { udpSocket?.close() } catch (_: Exception) {}
        udpSocket = null
    }

    private fun runUdpLoop(ds: DatagramSocket) {
        val pkt = ByteArray(8 * 1024)
        while (running.get() && !ds.isClosed) {
            try {
                val p = DatagramPacket(pkt, pkt.size)
                ds.receive(p)
                // pkt is reused for every receive, so only the first p.length bytes are copied
                // out.
                handleUdp(pkt.copyOfRange(0, p.length))
            } catch (_: SocketTimeoutException) {
                // продолжаем ждать
            } catch (_: Exception) {
                // Other receive errors are ignored while the client runs and the socket is open.
                // Only a stop or close ends the thread.
                if (!running.get() || ds.isClosed) break
            }
        }
    }

    private fun handleUdp(data: ByteArray) {
        // The first 6 bytes are the header; shorter datagrams are dropped. The body starts at
        // offset 6.
        if (data.size < 6) return
        val r = BinReader(data)
        val type = r.u16()
        val remoteClientId = r.u16()
        val rseq = r.u16()
        val body = data.copyOfRange(6, data.size)
        when (type) {
            ReflectorProtocol.MSG_UDP_HEARTBEAT -> {
                Log.d(TAG, "UDP RX heartbeat")
                // server keepalive — нечего делать
            }
            ReflectorProtocol.MSG_UDP_AUDIO -> {
                // Аудио
                val frames = MsgParser.udpAudio(body)
                if (frames != null && frames.isNotEmpty()) {
                    Log.d(TAG, "UDP RX audio seq=$rseq cid=$remoteClientId len=${frames.size}")
                    cb.onAudioPacket(frames, rseq)
                } else {
                    Log.w(TAG, "UDP RX audio empty/null len=${body.size}")
                }
            }
            ReflectorProtocol.MSG_UDP_FLUSH_SAMPLES -> {
                Log.d(TAG, "UDP RX flush")
                cb.onAudioFlush()
            }
            ReflectorProtocol.MSG_UDP_ALL_SAMPLES_FLUSHED -> {
                Log.d(TAG, "UDP RX all-flushed seq=$rseq")
                // только лог
            }
            else -> Log.d(TAG, "UDP RX type=$type len=${data.size}")
        }
    }

    // ===== Send helpers =====

    private fun sendTcp(socket: Socket, msg: RcMessage) {
        // Frames are written from the sender thread, the receive thread and the public
        // select/monitor calls. The lock keeps one frame's bytes from interleaving with another's.
        synchronized(tcpLock) {
            // After abortSockets() a send is silently dropped instead of throwing.
            if (socket.isClosed) return
            val frame = msg.toFrame()
            socket.getOutputStream().write(frame, 0, frame.size)
            socket.getOutputStream().flush()
        }
    }

    private fun udpSend(sock: DatagramSocket, s: Settings, data: ByteArray) {
        // The host is resolved at most once while resolvedAddr is set.
        val addr = resolvedAddr ?: InetAddress.getByName(s.host).also { resolvedAddr = it }
        sendRawUdp(sock, addr, s.port, data)
    }

    private fun sendRawUdp(sock: DatagramSocket, addr: InetAddress, port: Int, data: ByteArray) {
        if (sock.isClosed) {
            Log.w(TAG, "UDP TX skipped: socket closed")
            return
        }
        try {
            sock.send(DatagramPacket(data, data.size, addr, port))
            // The logged type is the first two bytes read big-endian, or -1 for packets shorter
            // than 2 bytes.
            Log.d(TAG, "UDP TX type=${if (data.size >= 2) ((data[0].toInt() shl 8) or (data[1].toInt() and 0xff)) else -1} len=${data.size}")
        } catch (e: Exception) {
            Log.e(TAG, "UDP send error: ${e.message}", e)
            // Ошибка отправки UDP не рвёт TCP-сессию: только сообщаем;
            // обрыв TCP обнаружит runTcpLoop.
            cb.onError("UDP send: ${e.message}")
        }
    }

    private fun waitForStop(ms: Long) {
        synchronized(stopEvent) {
            // An interrupt just ends the wait early; callers re-check running and the socket
            // state.
            try { stopEvent.wait(ms) } catch (_: InterruptedException) {}
        }
    }
}

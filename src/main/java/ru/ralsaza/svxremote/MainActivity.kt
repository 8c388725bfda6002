/*
 * Drives the main screen around one ReflectorClient. The power button either connects with the
 * active profile from Prefs or disconnects. Client callbacks arrive on other threads and are
 * posted through the main-looper handler before they touch views or the node list. showState is
 * the single place that reacts to connection state: it enables PTT and creates the RxAudio player
 * on READY, and otherwise tears down TX, RX, the talker label and the node list. A PTT press
 * starts a TxAudio whose encoded packets go to the client. Received packets go to RxAudio, whose
 * played frames feed the RxRecorder that the record button toggles.
 */
package ru.ralsaza.svxremote

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import ru.ralsaza.svxremote.aprs.AprsMeteo
import ru.ralsaza.svxremote.audio.RxAudio
import ru.ralsaza.svxremote.audio.RxRecorder
import ru.ralsaza.svxremote.audio.TxAudio
import ru.ralsaza.svxremote.prefs.ConnectionSettings
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.proto.MsgParser
import ru.ralsaza.svxremote.proto.ReflectorClient
import ru.ralsaza.svxremote.ui.LevelMeter
import ru.ralsaza.svxremote.ui.PttButton
import ru.ralsaza.svxremote.ui.SMeterView

/** Главный экран: подключение к рефлектору, статус, эфир, PTT, приём и запись. */
class MainActivity : Activity(), ReflectorClient.Callbacks, PttButton.Listener {

    /**
     * Main-thread handler. Every callback except onAudioPacket and onAudioFlush posts its work
     * here.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The client reports back to this activity through the Callbacks overrides below.
     */
    private val client = ReflectorClient(this)
    /**
     * Lives as long as the activity and receives, through onPlayed, every frame RxAudio plays,
     * including the silent fill.
     */
    private val recorder = RxRecorder()

    private lateinit var btnPower: Button
    private lateinit var statusChip: TextView
    private lateinit var lblCallsign: TextView
    private lateinit var lblTg: TextView
    private lateinit var lblTalker: TextView
    private lateinit var lblTxState: TextView
    private lateinit var lblRxStats: TextView
    private lateinit var lblSubtitle: TextView
    private lateinit var ptt: PttButton
    private lateinit var micMeter: LevelMeter
    private lateinit var rxMeter: SMeterView

    private lateinit var settings: ConnectionSettings
    /**
     * Last state shown by showState. onResume and onPttUp compare it with STATE_READY.
     */
    private var state = ReflectorClient.STATE_DISCONNECTED
    /**
     * Node callsigns, changed only on the main thread. onServerInfo replaces them, join and leave
     * events add or remove one, and showState clears them when the connection is not READY.
     */
    private val nodes = mutableListOf<String>()
    /**
     * Non-null only while a transmission started by onPttDown runs, which lets a repeated press be
     * ignored.
     */
    private var tx: TxAudio? = null
    /**
     * Volatile because onAudioPacket and onAudioFlush read it on the client's thread, while
     * showState and releaseRx replace it on the main thread.
     */
    @Volatile private var rx: RxAudio? = null
    private var meteo: AprsMeteo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        btnPower = findViewById(R.id.btn_power)
        statusChip = findViewById(R.id.status_chip)
        lblCallsign = findViewById(R.id.lbl_callsign)
        lblTg = findViewById(R.id.lbl_tg)
        lblTalker = findViewById(R.id.lbl_talker)
        lblTxState = findViewById(R.id.lbl_tx_state)
        lblRxStats = findViewById(R.id.lbl_rx_stats)
        lblSubtitle = findViewById(R.id.lbl_subtitle)
        ptt = findViewById(R.id.ptt_button)
        micMeter = findViewById(R.id.mic_meter)
        rxMeter = findViewById(R.id.rx_meter)

        btnPower.setOnClickListener { onPowerClick() }
        lblTg.setOnClickListener { showGroupDialog() }
        statusChip.setOnClickListener { showNodesDialog() }
        ptt.setListener(this)
        findViewById<View>(R.id.btn_record).setOnClickListener { toggleRecording() }
        val btnSettings = findViewById<View>(R.id.btn_settings)
        btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        btnSettings.setOnLongClickListener {
            startActivity(Intent(this, AudioSettingsActivity::class.java)); true
        }

        lblTalker.setText(R.string.talker_none)
        lblRxStats.visibility = View.GONE
        showState(ReflectorClient.STATE_DISCONNECTED, null)
        // Coordinates are parsed once here, so a change made in settings reaches the weather
        // source only when the activity is created again. The lambda writes its text into the
        // subtitle.
        meteo = AprsMeteo(parseCoords(Prefs.aprsCoords(this))) { lblSubtitle.text = it }.also { it.start() }
    }

    override fun onResume() {
        super.onResume()
        // Профиль мог смениться на экране настроек.
        settings = Prefs.load(this)
        showProfile()
        // Pushes a possibly edited group list to a live connection, so the monitored groups follow
        // the profile without reconnecting. An empty list leaves the current set untouched.
        if (state == ReflectorClient.STATE_READY && settings.groups.isNotEmpty()) {
            client.setMonitorTgs(settings.groups)
        }
    }

    override fun onDestroy() {
        // TX and the client stop before the RX player is released, and RX is released before the
        // recorder stops, since the recorder's feed comes from RX playback.
        meteo?.stop()
        stopTx()
        client.disconnect()
        releaseRx()
        recorder.stop()
        super.onDestroy()
    }

    private fun showProfile() {
        lblCallsign.text = settings.callsign
        lblTg.text = getString(R.string.tg_badge, settings.talkGroup)
    }

    private fun onPowerClick() {
        // While the client is running, the button acts as disconnect.
        if (client.isRunning()) {
            client.disconnect()
            return
        }
        // Reloads the profile so that edits made since onResume are used, and refuses to connect
        // when the host or callsign is blank.
        settings = Prefs.load(this)
        showProfile()
        if (settings.host.isBlank() || settings.callsign.isBlank()) {
            Toast.makeText(this, R.string.toast_need_settings, Toast.LENGTH_SHORT).show()
            return
        }
        client.connect(ReflectorClient.Settings(settings.host, settings.port, settings.callsign,
            settings.authKey, settings.talkGroup, settings.groups))
    }

    private fun showState(newState: Int, detail: String?) {
        // Stored first so that the stopTx path and later onPttUp see the new state.
        state = newState
        statusChip.text = when (newState) {
            ReflectorClient.STATE_READY -> getString(R.string.status_connected)
            ReflectorClient.STATE_AUTH_FAILED -> getString(R.string.status_auth_failed, detail ?: "")
            ReflectorClient.STATE_ERROR -> getString(R.string.status_error, detail ?: "")
            ReflectorClient.STATE_DISCONNECTED -> getString(R.string.status_disconnected)
            else -> getString(R.string.status_connecting)
        }
        // The label follows the client's running flag rather than newState, so a client that is
        // still connecting already shows the disconnect label.
        btnPower.setText(if (client.isRunning()) R.string.btn_disconnect else R.string.btn_connect)
        val ready = newState == ReflectorClient.STATE_READY
        // PttButton не зовёт onPttUp, когда его выключают: передачу останавливаем здесь.
        if (!ready) stopTx()
        ptt.pttEnabled = ready
        if (tx == null) lblTxState.setText(if (ready) R.string.ptt_hint else R.string.ptt_disabled)
        // The RX player is created once per READY, using the buffer and jitter values stored at
        // that moment. Audio settings changed later apply from the next READY.
        if (ready && rx == null) {
            rx = RxAudio(Prefs.rxBufferMs(this), Prefs.rxJitterMs(this),
                onLevel = { rxMeter.setLevel(it) },
                onPlayed = { pcm, isReal -> recorder.feed(pcm, isReal) })
        } else if (!ready) {
            // Any state other than READY releases RX, so packets that arrive meanwhile are dropped
            // in onAudioPacket.
            releaseRx()
            // Без связи не остаётся ни говорящего, ни узлов: их снова даст сервер при READY.
            lblTalker.setText(R.string.talker_none)
            nodes.clear()
        }
    }

    private fun releaseRx() {
        rx?.release()
        rx = null
    }

    private fun showGroupDialog() {
        val groups = Prefs.load(this).groups
        if (groups.isEmpty()) {
            Toast.makeText(this, R.string.toast_groups_empty, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.select_tg)
            .setItems(groups.map { it.toString() }.toTypedArray()) { _, which ->
                val tg = groups[which]
                // Moves the client to the chosen group first, then stores it as the talk group of
                // a freshly loaded profile, which keeps the other fields as they are saved.
                client.selectGroup(tg)
                settings = Prefs.load(this).copy(talkGroup = tg)
                Prefs.save(this, settings)
                showProfile()
            }
            .show()
    }

    private fun showNodesDialog() {
        if (nodes.isEmpty()) {
            Toast.makeText(this, R.string.toast_nodes_empty, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.nodes_title)
            .setItems(nodes.toTypedArray(), null)
            .show()
    }

    private fun nodeToast(fmt: Int, callsign: String, tg: Long?) {
        // Does nothing when node toasts are off. The callers still update the node list.
        if (!Prefs.nodeToastsEnabled(this)) return
        // Join and leave events may come without a group, and then the suffix is empty.
        val suffix = if (tg != null) getString(R.string.node_tg_suffix, tg) else ""
        Toast.makeText(this, getString(fmt, callsign, suffix), Toast.LENGTH_SHORT).show()
    }

    // ===== Передача =====

    override fun onPttDown() {
        // Without the microphone permission, a press only triggers the request, and the user has
        // to press again after granting it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.perm_mic, Toast.LENGTH_SHORT).show()
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            return
        }
        if (tx != null) return
        // These callbacks run on TxAudio's worker thread. Packets go straight to the client, and
        // onFinished sends the end-of-audio flush once the encoder has been drained.
        val t = TxAudio(Prefs.micGain(this), Prefs.txBitrateKbps(this),
            onPacket = { client.sendAudio(it) },
            onLevel = { micMeter.setLevel(0, it) },
            onFinished = { client.sendAudioFlush() })
        // If the microphone or encoder cannot start, tx stays null and the label is left
        // unchanged.
        if (!t.start()) return
        tx = t
        lblTxState.setText(R.string.ptt_talking)
    }

    override fun onPttUp() {
        stopTx()
        lblTxState.setText(if (state == ReflectorClient.STATE_READY) R.string.ptt_hint else R.string.ptt_disabled)
    }

    private fun stopTx() {
        tx?.stop()
        tx = null
    }

    // ===== Запись =====

    private fun toggleRecording() {
        if (recorder.isRecording) {
            recorder.stop()
            // The file path is read after stop, so it names the file that was just closed.
            Toast.makeText(this, getString(R.string.record_saved, recorder.filePath), Toast.LENGTH_SHORT).show()
        } else {
            val ok = recorder.start(filesDir)
            Toast.makeText(this, if (ok) R.string.record_started else R.string.record_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // ===== ReflectorClient.Callbacks (не на UI-потоке) =====

    override fun onState(state: Int, detail: String?) {
        ui.post { showState(state, detail) }
    }

    override fun onServerInfo(info: MsgParser.ServerInfo) {
        ui.post {
            nodes.clear()
            nodes.addAll(info.nodes)
            // Warns when the server's codec list has no OPUS entry in any letter case, since TX
            // and RX here handle only Opus.
            if (info.codecs.none { it.equals("OPUS", ignoreCase = true) }) {
                Toast.makeText(this, R.string.toast_codec_unsupported, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onTalkerStart(tg: Long, callsign: String) {
        ui.post { lblTalker.text = getString(R.string.talker_active_fmt, callsign, tg) }
    }

    override fun onTalkerStop(tg: Long, callsign: String) {
        ui.post { lblTalker.setText(R.string.talker_none) }
    }

    override fun onNodeJoined(callsign: String, tg: Long?) {
        ui.post {
            // The guard keeps a join for a callsign that is already listed, for example from the
            // server info, from adding it twice.
            if (callsign !in nodes) nodes.add(callsign)
            nodeToast(R.string.toast_node_joined, callsign, tg)
        }
    }

    override fun onNodeLeft(callsign: String, tg: Long?) {
        ui.post {
            nodes.remove(callsign)
            nodeToast(R.string.toast_node_left, callsign, tg)
        }
    }

    override fun onError(detail: String) {
        ui.post { Toast.makeText(this, detail, Toast.LENGTH_SHORT).show() }
    }

    override fun onAudioPacket(packet: ByteArray, seq: Int) {
        // With no RX player, for example when not READY, the packet is dropped. The local copy
        // keeps one instance for both the packet and the stats post.
        val r = rx ?: return
        r.onPacket(packet, seq)
        // Decoding runs on the client's thread, and only the label update is posted.
        ui.post { showRxStats(r) }
    }

    override fun onAudioFlush() {
        rx?.onFlush()
    }

    private fun showRxStats(r: RxAudio) {
        // Read on every packet, so toggling the option in audio settings takes effect without
        // reconnecting.
        val show = Prefs.rxStatsEnabled(this)
        lblRxStats.visibility = if (show) View.VISIBLE else View.GONE
        if (show) lblRxStats.text = getString(R.string.rx_stats_fmt, r.received, r.lost)
    }

    /** "lat,lon" → пара координат; null, если пусто или не два числа. */
    private fun parseCoords(text: String): Pair<Double, Double>? {
        // "55.7, 37.6" yields (55.7, 37.6). An empty text splits into one part and "1,2,3" into
        // three, and both give null, as does any part that is not a number.
        val parts = text.split(',').map { it.trim().toDoubleOrNull() }
        if (parts.size != 2 || parts[0] == null || parts[1] == null) return null
        return Pair(parts[0]!!, parts[1]!!)
    }
}

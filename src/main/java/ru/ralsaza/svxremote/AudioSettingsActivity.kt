/*
 * Lets the user tune microphone gain, RX buffer and jitter, TX bitrate and RX statistics, reading
 * each value from Prefs and writing it back. Each slider holds an integer step. onCreate derives
 * that step from the stored value, and the save click converts it back, so the two formulas must
 * stay inverse of each other. bind ties every slider to its value label. Nothing is written until
 * the save button is pressed, and then the screen closes.
 */
package ru.ralsaza.svxremote

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import ru.ralsaza.svxremote.prefs.Prefs
import kotlin.math.roundToInt

/** Экран настроек звука: усиление микрофона, буфер и джиттер приёма, битрейт TX, статистика. */
class AudioSettingsActivity : Activity() {

    /**
     * Kbps values offered in the TX bitrate spinner, in display order. On save, the spinner
     * position indexes this list directly.
     */
    companion object {
        // 0 — битрейт кодера по умолчанию.
        val BITRATES = listOf(0, 6, 8, 12, 16, 24, 32)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_settings)
        // Шаги ползунков: 0.1× для усиления (0.5–5.0), 10 мс для буфера (100–600) и джиттера (0–400).
        val micGain = bind(R.id.seek_mic_gain, R.id.lbl_mic_gain_value, 45,
            ((Prefs.micGain(this) - 0.5f) * 10).roundToInt()) { getString(R.string.audio_mic_gain, 0.5f + it / 10f) }
        // Integer division rounds down: a stored 155 ms gives step 5, which the save click writes
        // back as 150 ms.
        val rxBuffer = bind(R.id.seek_rx_buffer, R.id.lbl_rx_buffer_value, 50,
            (Prefs.rxBufferMs(this) - 100) / 10) { getString(R.string.audio_rx_buffer, 100 + it * 10) }
        val jitter = bind(R.id.seek_jitter, R.id.lbl_jitter_value, 40,
            Prefs.rxJitterMs(this) / 10) { getString(R.string.audio_jitter, it * 10) }
        val bitrate = findViewById<Spinner>(R.id.spin_tx_bitrate)
        bitrate.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, BITRATES.map {
            if (it == 0) getString(R.string.audio_tx_bitrate_auto) else getString(R.string.audio_tx_bitrate_fmt, it)
        })
        // A stored bitrate that is not in BITRATES makes indexOf return -1, which is raised to
        // position 0, the default-bitrate entry.
        bitrate.setSelection(BITRATES.indexOf(Prefs.txBitrateKbps(this)).coerceAtLeast(0))
        val rxStats = findViewById<CheckBox>(R.id.chk_rx_stats)
        rxStats.isChecked = Prefs.rxStatsEnabled(this)

        findViewById<View>(R.id.btn_audio_save).setOnClickListener {
            // Inverse of the step formulas in onCreate. For example, gain step 45 saves 0.5 + 4.5
            // = 5.0, and buffer step 50 saves 100 + 500 = 600 ms.
            Prefs.setMicGain(this, 0.5f + micGain.progress / 10f)
            Prefs.setRxBufferMs(this, 100 + rxBuffer.progress * 10)
            Prefs.setRxJitterMs(this, jitter.progress * 10)
            Prefs.setTxBitrateKbps(this, BITRATES[bitrate.selectedItemPosition])
            Prefs.setRxStatsEnabled(this, rxStats.isChecked)
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** Ползунок с подписью значения, которая следует за ним. */
    private fun bind(seekId: Int, labelId: Int, max: Int, progress: Int, text: (Int) -> String): SeekBar {
        val seek = findViewById<SeekBar>(seekId)
        val label = findViewById<TextView>(labelId)
        seek.max = max
        // Clamping keeps an out-of-range stored value from setting a progress outside 0..max, and
        // the label below is computed from the clamped progress.
        seek.progress = progress.coerceIn(0, max)
        label.text = text(seek.progress)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { label.text = text(p) }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        return seek
    }
}

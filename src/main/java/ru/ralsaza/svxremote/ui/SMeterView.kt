/*
 * Draws a bar meter with S-unit marks, a peak-hold marker and a text readout for a level in 0..1.
 * setLevel only stores the target and the time of last activity. A main-thread ticker, posted on
 * attach and removed on detach, runs every 100 ms: it eases the shown value toward the target,
 * decays the peak and redraws. The bar and marker are drawn from shown and peak, but the readout
 * text uses target directly, so it changes at once. The ticker zeroes the target once 600 ms pass
 * without a level above 0.01.
 */
package ru.ralsaza.svxremote.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/** DX-style S-meter. Accepts a normalized level 0.0..1.0. */
class SMeterView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private val track = Paint().apply { color = 0xFF21262D.toInt() }
    private var fillColor = 0xFF58A6FF.toInt()
    private val fill = Paint().apply { color = fillColor }
    private val tick = Paint().apply { color = 0xFF8B949E.toInt(); strokeWidth = dp(1f) }
    private val tickMajor = Paint().apply { color = 0xFF8B949E.toInt(); strokeWidth = dp(1.5f) }
    private val peakPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); strokeWidth = dp(2f) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8B949E.toInt(); textSize = sp(9)
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE6EDF3.toInt(); textSize = sp(12); textAlign = Paint.Align.RIGHT
    }
    private val idlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8B949E.toInt(); textSize = sp(12); textAlign = Paint.Align.RIGHT
    }

    /**
     * Only target is volatile, as setLevel may write it off the main thread; shown and peak are
     * used only by the ticker and onDraw.
     */
    @Volatile private var target = 0f
    private var shown = 0f
    private var peak = 0f
    private var lastActive = 0L

    /** Sets the bar fill colour. */
    fun setColor(c: Int) {
        fillColor = c
        fill.color = c
    }

    fun setLevel(v: Float) {
        // Only levels above 0.01 refresh the activity time, so a stream of near-zero values still
        // lets the 600 ms timeout clear the target.
        if (v > 0.01f) lastActive = System.currentTimeMillis()
        target = v.coerceIn(0f, 1f)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            // 10 Hz smoothing + redraw; the target drops to zero after 600 ms without activity
            if (System.currentTimeMillis() - lastActive > 600 && target != 0f) target = 0f
            // Each tick closes 35% of the gap: rising from 0 toward 1, shown goes 0.35, then
            // 0.5775, then about 0.725. The snap below 0.002 ends the tail.
            shown += (target - shown) * 0.35f
            if (abs(target - shown) < 0.002f) shown = target
            // Peak-hold decays
            peak = if (peak * 0.985f > shown) peak * 0.985f else shown
            // Tiny peaks are zeroed, using the same 0.003 threshold onDraw checks before drawing
            // the marker.
            if (peak < 0.003f) peak = 0f
            invalidate()
            // Reposting keeps the loop alive until onDetachedFromWindow removes every pending
            // callback on this handler.
            handler.postDelayed(this, 100)
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); handler.post(ticker) }
    override fun onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Int) = v * resources.displayMetrics.scaledDensity

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Sizes are in dp: 2 dp side margins, and a 14 dp bar set 4 dp down, leaving room for the
        // marker's 3 dp overshoot and the labels below.
        val left = dp(2f); val right = w - dp(2f)
        val barTop = dp(4f); val barH = dp(14f)
        val barBottom = barTop + barH

        // Track
        canvas.drawRect(left, barTop, right, barBottom, track)
        // Filled portion
        val v = shown.coerceIn(0f, 1f)
        // Fills up to 0.002 are skipped, the same threshold at which the ticker snaps shown to
        // target.
        if (v > 0.002f) canvas.drawRect(left, barTop, left + (right - left) * v, barBottom, fill)

        // S-unit scale marks at fixed positions along the bar
        val marks = listOf("S1" to 0.11f, "S3" to 0.22f, "S5" to 0.33f, "S7" to 0.44f,
                           "S9" to 0.55f, "+20" to 0.66f, "+40" to 0.77f, "+60" to 0.88f)
        for ((txt, pos) in marks) {
            val x = left + (right - left) * pos
            // S9 and +60 get the thicker paint; the exact float comparison holds because pos comes
            // from the same literals.
            canvas.drawLine(x, barTop, x, barBottom,
                if (pos == 0.55f || pos == 0.88f) tickMajor else tick)
            // Each label starts 8 dp left of its tick and sits 11 dp below the bar.
            canvas.drawText(txt, x - dp(8f), barBottom + dp(11f), label)
        }

        // Peak-hold marker
        val peak = this.peak
        if (peak > 0.003f) {
            val px = left + (right - left) * peak.coerceIn(0f, 1f)
            canvas.drawLine(px, barTop - dp(3f), px, barBottom + dp(3f), peakPaint)
        }

        // Numeric readout
        canvas.drawText(levelText(target), right, barBottom - dp(3f),
            if (target < 0.005f) idlePaint else valuePaint)
    }

    /**
     * Below 0.005 the readout is "---", drawn in idlePaint by the same test in onDraw. The
     * coerceIn calls keep any other reading at least S1 or +1.
     */
    private fun levelText(v: Float): String = when {
        v < 0.005f -> "---"
        // Below 0.55 the scale is linear to S9: 0.275 gives 4.5, rounded to "S5". Above, 20 dB
        // per 0.11 as the marks show: 0.77 gives "+40" and 1.0 gives "+82".
        v < 0.55f  -> "S" + (v / 0.55f * 9f).roundToInt().coerceIn(1, 9)
        else       -> "+" + ((v - 0.55f) / 0.33f * 60f).roundToInt().coerceIn(1, 99)
    }
}

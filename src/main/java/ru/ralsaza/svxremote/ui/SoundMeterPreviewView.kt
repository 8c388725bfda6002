/*
 * Draws a simulated radio-audio dashboard with three stacked panels: a level bar with peak marker
 * and S-scale, a level bar with a red zone and clip lamp, and a jitter bar with jitter and loss
 * text. A main-thread Handler loop starts when the view is attached and is cancelled when it is
 * detached. On each tick the loop rewrites the simulated fields and invalidates the view, so
 * onDraw only reads that state.
 */
package ru.ralsaza.svxremote.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * S-метр + Level + Jitter/Loss (peak-hold). Демка-симуляция,
 * не подключена к живым данным.
 */
class SoundMeterPreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val bg = Paint().apply { color = 0xFF0D1117.toInt() }
    private val track = Paint().apply { color = 0xFF21262D.toInt() }
    private val fill = Paint().apply { color = 0xFF58A6FF.toInt() }
    private val fillHot = Paint().apply { color = 0xFFF85149.toInt() }
    private val peakPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); strokeWidth = dp(2) }
    private val tick = Paint().apply { color = 0xFF8B949E.toInt(); strokeWidth = dp(1) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8B949E.toInt(); textSize = sp(11) }
    private val labelSmall = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8B949E.toInt(); textSize = sp(9) }
    private val clipDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF85149.toInt() }
    private val clipDotOff = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF30363D.toInt() }

    private var t = 0.0
    private var simLevel = 0f
    private var simPeak = 0f
    private var simJitter = 30f
    private var simLoss = 0.1f

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs every 50 ms. The base value is the mean of two sines plus 1, so it lies in 0..2, and
     * level stays below 0.74. About 8% of ticks force 0.98, which crosses both the 0.85 red
     * threshold and the 0.92 clip threshold.
     */
    private val anim = object : Runnable {
        override fun run() {
            t += 0.08
            val base = (sin(t) + sin(t * 2.3)) / 2.0 + 1
            simLevel = (base / 2.0 * 0.62 + Random.nextFloat() * 0.12).toFloat()
            if (Random.nextFloat() > 0.92f) simLevel = 0.98f
            // The peak falls 0.02 per tick (0.4 per second) but never drops below the current
            // level.
            simPeak = max(simLevel, simPeak - 0.02f)
            simJitter = 25f + Random.nextFloat() * 120f
            // Loss lies in 0.03..0.5 and is later printed unscaled, so 0.1 is shown as "0.1%".
            simLoss = (Random.nextFloat() * 0.5f).coerceAtLeast(0.03f)
            invalidate()
            handler.postDelayed(this, 50)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A single post starts the loop, and the runnable then reposts itself.
        handler.post(anim)
    }

    override fun onDetachedFromWindow() {
        // Clearing every pending message stops the self-reposting loop, so it does not keep
        // running and holding this view after detach.
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * Converts a whole dp or sp value to pixels by multiplying it by the display density.
     */
    private fun dp(v: Int) = v * resources.displayMetrics.density
    private fun sp(v: Int) = v * resources.displayMetrics.scaledDensity

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, bg)
        // y is a running text baseline, and each panel advances it by fixed amounts so the
        // sections stack downward.
        var y = dp(18)
        canvas.drawText("S-метр (peak-hold)", dp(16), y, label); y += dp(8)
        drawSMeter(canvas, w, y); y += dp(58)
        canvas.drawText("Уровень + клиппинг", dp(16), y, label); y += dp(8)
        drawVUMeter(canvas, w, y); y += dp(58)
        canvas.drawText("Джиттер и потери пакетов", dp(16), y, label); y += dp(18)
        val lossPct = "%.1f".format(simLoss)
        canvas.drawText("джиттер ${simJitter.toInt()} мс · потери $lossPct%", dp(16), y, label)
        val rect = RectF(dp(16), y + dp(6), w - dp(16), y + dp(16))
        canvas.drawRect(rect, track)
        // The bar fills at 250 ms. For example, 100 ms fills 0.4 of the width, and the simulated
        // 25..145 ms range fills about 0.1..0.58.
        val jw = (simJitter / 250f).coerceIn(0f, 1f) * rect.width()
        canvas.drawRect(RectF(rect.left, rect.top, rect.left + jw, rect.bottom), fill)
    }

    private fun drawSMeter(canvas: Canvas, w: Float, top: Float) {
        val left = dp(16); val right = w - dp(16)
        val th = dp(14); val ty0 = top + dp(2); val ty1 = ty0 + th
        val tw = right - left
        canvas.drawRect(left, ty0, right, ty1, track)
        val lv = simLevel.coerceIn(0f, 1f)
        canvas.drawRect(left, ty0, left + tw * lv, ty1, if (lv > 0.85f) fillHot else fill)
        val pk = simPeak.coerceIn(0f, 1f)
        val px = left + tw * pk
        canvas.drawLine(px, ty0 - dp(3), px, ty1 + dp(3), peakPaint)
        // Tick positions are fractions of the track width and are independent of the numeric
        // readout.
        val marks = listOf("S1" to 0.11f, "S3" to 0.22f, "S5" to 0.33f, "S7" to 0.44f, "S9" to 0.55f, "+20" to 0.66f, "+40" to 0.77f, "+60" to 0.88f)
        for ((l, p) in marks) {
            val x = left + p * tw
            canvas.drawLine(x, ty0, x, ty1, tick)
            canvas.drawText(l, x - dp(10), ty1 + dp(12), labelSmall)
        }
        // The readout maps the level linearly to 0..60, so 0.5 shows "+30".
        canvas.drawText("+%.0f".format(lv * 60), left, ty0 - dp(4), labelSmall)
    }

    private fun drawVUMeter(canvas: Canvas, w: Float, top: Float) {
        // The track ends 52dp short of the edge to leave room for the clip lamp drawn at w-24dp.
        val left = dp(16); val right = w - dp(52)
        val th = dp(14); val ty0 = top + dp(2); val ty1 = ty0 + th
        val tw = right - left
        canvas.drawRect(left, ty0, right, ty1, track)
        val lv = simLevel.coerceIn(0f, 1f)
        canvas.drawRect(left, ty0, left + tw * lv, ty1, fill)
        // The last 15% of the track acts as a red zone and lights only when the level exceeds
        // 0.85.
        canvas.drawRect(right - tw * 0.15f, ty0, right, ty1, if (lv > 0.85f) fillHot else track)
        val clipX = w - dp(24); val cy = ty0 + th / 2
        // The lamp turns on above 0.92, which only the forced 0.98 spike reaches.
        canvas.drawCircle(clipX, cy, dp(7), if (lv > 0.92f) clipDot else clipDotOff)
        canvas.drawText("CLIP", clipX - dp(20), cy + dp(10), labelSmall)
    }
}

/*
 * Draws a rounded horizontal bar whose filled width follows a level in 0..1, over a track and a
 * centre line. setLevel records the level and source, and postInvalidateOnAnimation lets it be
 * called from any thread; onDraw later reads both volatile fields.
 */
package ru.ralsaza.svxremote.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Horizontal level bar: red for source 0, blue for any other source. */
class LevelMeter @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#21262D") }
    private val fillPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#484F58"); strokeWidth = 1f
    }
    private val rounding = RectF()

    @Volatile var level = 0f
    @Volatile var activeSource = 0

    fun setLevel(source: Int, value: Float) {
        activeSource = source
        level = value.coerceIn(0f, 1f)
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        val r = h / 2f
        rounding.set(0f, 0f, w, h)
        canvas.drawRoundRect(rounding, r, r, trackPaint)

        // Centre line
        canvas.drawLine(0f, r, w, r, linePaint)

        // level is public and can be assigned directly, bypassing setLevel's clamp, so it is
        // clamped again here; a 200 px view at level 0.3 fills 60 px.
        val v = level.coerceIn(0f, 1f)
        val fillW = w * v
        // Fills under half a pixel are skipped, so a zero level shows only the track and line.
        if (fillW > 0.5f) {
            fillPaint.color = if (activeSource == 0)
                Color.parseColor("#F85149") else Color.parseColor("#58A6FF")
            rounding.set(0f, 0f, fillW, h)
            canvas.drawRoundRect(rounding, r, r, fillPaint)
        }
    }

}

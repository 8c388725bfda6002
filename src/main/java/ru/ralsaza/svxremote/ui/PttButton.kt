/*
 * Draws a circular push-to-talk button, with a gradient body, rim, gloss and microphone glyph, and
 * reports press and release to an optional Listener. onSizeChanged computes the centre and radius
 * that onDraw reads. Touch handling toggles the View's pressed state, and both the colour choice
 * and the drawn radius depend on it. Setting pttEnabled to false clears the pressed state and
 * makes the view decline touches.
 */
package ru.ralsaza.svxremote.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/** Large push-to-talk button: gradient-filled circle with a mic glyph. */
class PttButton @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    interface Listener { fun onPttDown(); fun onPttUp() }

    private var listener: Listener? = null
    fun setListener(l: Listener?) { listener = l }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val micPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val clip = Path()

    private var cx = 0f
    private var cy = 0f
    private var radius = 0f

    init {
        // The shadow layer drops a blurred shadow below the ball; dp() keeps its size consistent
        // across screen densities.
        fillPaint.setShadowLayer(dp(8).toFloat(), 0f, dp(4).toFloat(), Color.argb(80, 0, 0, 0))
        ringPaint.strokeWidth = dp(2).toFloat()
        isClickable = true
        isFocusable = true
    }

    /**
     * Clearing isPressed on disable keeps the button from staying in pressed colours. invalidate()
     * then redraws it with the disabled palette.
     */
    var pttEnabled = true
        set(enabledState) {
            field = enabledState
            if (!enabledState) isPressed = false
            invalidate()
        }

    /**
     * Returns the top and bottom gradient colours. Disabled is checked first, so it wins over
     * pressed.
     */
    private fun fillColors(): Pair<Int, Int> = when {
        !pttEnabled   -> 0xFF565E68.toInt() to 0xFF3C424B.toInt()
        isPressed     -> 0xFFFF8A80.toInt() to 0xFFDB3A30.toInt()
        else          -> 0xFF4A9BFF.toInt() to 0xFF1561D6.toInt()
    }

    private fun ringColor(): Int = when {
        !pttEnabled -> 0xFF6B727B.toInt()
        isPressed   -> 0xFFFFA79F.toInt()
        else        -> 0xFF6FB0FF.toInt()
    }

    /**
     * Converts dp to pixels, truncating toward zero: at density 2.75, dp(18) is 49.5, which
     * becomes 49.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        cx = w / 2f
        cy = h / 2f
        // Leaves an 18 dp margin on the shorter side: a 300x400 px view at density 2 gives 150 -
        // 36 = 114 px.
        radius = min(w, h) / 2f - dp(18)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Pressing shrinks the ball; a radius of 114 becomes about 107.5.
        val r = radius / (if (isPressed) 1.06f else 1f)

        // Ball: vertical gradient
        fillPaint.shader = LinearGradient(
            cx, cy - r, cx, cy + r,
            fillColors().first, fillColors().second, Shader.TileMode.CLAMP
        )
        // The shader set just above spans exactly the ball's diameter, so its clamped ends meet
        // the top and bottom edges. It is rebuilt each frame, so pressed or enabled changes show
        // on the next draw.
        canvas.drawCircle(cx, cy, r, fillPaint)

        // Rim
        ringPaint.color = ringColor()
        // The 2 dp stroke is centred on its path, so insetting by 1 dp makes it end exactly at the
        // ball's edge.
        canvas.drawCircle(cx, cy, r - dp(1), ringPaint)

        // Top gloss (clipped to the circle)
        glossPaint.shader = LinearGradient(
            cx, cy - r, cx, cy + r * 0.18f,
            Color.argb(70, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP
        )
        // The gloss fades to transparent at 0.18r below centre. Drawing it as a square clipped to
        // the circle keeps it inside the ball, and save/restore drop the clip before the glyph is
        // drawn.
        clip.reset()
        clip.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawRect(cx - r, cy - r, cx + r, cy + r, glossPaint)
        canvas.restore()
        glossPaint.shader = null

        // The glyph is sized at half the current radius, so it shrinks along with the ball when
        // pressed.
        drawMic(canvas, cx, cy, r * 0.50f)
    }

    /** Microphone drawn via rounded shapes; [s] is the glyph size. */
    private fun drawMic(canvas: Canvas, x: Float, y: Float, s: Float) {
        // Capsule
        val cw = s * 0.34f
        canvas.drawRoundRect(x - cw, y - s * 0.85f, x + cw, y + s * 0.10f, cw, cw, micPaint)

        // Cradle (open U): even-odd fill punches the inner outline out as a hole
        val cup = Path()
        cup.fillType = Path.FillType.EVEN_ODD
        val ow = s * 0.52f
        cup.moveTo(x - ow, y + s * 0.06f)
        cup.lineTo(x - ow, y + s * 0.48f)
        cup.quadTo(x - ow, y + s * 0.70f, x, y + s * 0.70f)
        cup.quadTo(x + ow, y + s * 0.70f, x + ow, y + s * 0.48f)
        cup.lineTo(x + ow, y + s * 0.06f)
        cup.close()
        // The inner outline shares the top at 0.06s but is narrower and shallower. This leaves a
        // band 0.14s wide at each side and 0.14s thick at the bottom.
        val iw = s * 0.38f
        cup.moveTo(x - iw, y + s * 0.06f)
        cup.lineTo(x - iw, y + s * 0.44f)
        cup.quadTo(x - iw, y + s * 0.56f, x, y + s * 0.56f)
        cup.quadTo(x + iw, y + s * 0.56f, x + iw, y + s * 0.44f)
        cup.lineTo(x + iw, y + s * 0.06f)
        cup.close()
        canvas.drawPath(cup, micPaint)

        // Stem
        val sw = s * 0.08f
        // The stem spans 0.46s to 0.72s and overlaps both the cradle band and the base, so the
        // glyph reads as one piece.
        canvas.drawRoundRect(x - sw, y + s * 0.46f, x + sw, y + s * 0.72f, sw, sw, micPaint)
        // Base
        val bw = s * 0.30f
        canvas.drawRoundRect(x - bw, y + s * 0.66f, x + bw, y + s * 0.90f, s * 0.12f, s * 0.12f, micPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the event unhandled, so no down or up reaches the listener while
        // disabled.
        if (!pttEnabled) return false
        when (event.actionMasked) {
            // Every down reports onPttDown. Moves are ignored, so the button stays pressed even
            // when the finger slides off.
            MotionEvent.ACTION_DOWN -> { isPressed = true; listener?.onPttDown() }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> { if (isPressed) { isPressed = false; listener?.onPttUp() } }
        }
        // Claiming the event keeps later up and cancel events of the gesture coming here.
        return true
    }
}

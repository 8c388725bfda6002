package ru.ralsaza.svxremote.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PttButtonTest {
    /** The ball's colour low in the ball, below the mic glyph and the gloss. */
    private fun ballPixel(configure: PttButton.() -> Unit): Int {
        val b = PttButton(RuntimeEnvironment.getApplication()).apply(configure)
        b.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        b.layout(0, 0, 400, 400)
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        b.draw(Canvas(bmp))
        return bmp.getPixel(200, 320)
    }

    @Test fun idlePressedAndDisabledBallsAreOpaqueAndDistinct() {
        val idle = ballPixel {}
        val pressed = ballPixel { isPressed = true }
        val disabled = ballPixel { enabled2 = false }
        listOf(idle, pressed, disabled).forEach { assertEquals(255, Color.alpha(it)) }
        assertNotEquals(idle, pressed)
        assertNotEquals(idle, disabled)
        assertNotEquals(pressed, disabled)
    }
}

package ru.ralsaza.svxremote.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PttButtonTest {
    /** A pixel of a 400 px button: (200, 320) lies low in the ball, below the glyph and the gloss. */
    private fun pixel(x: Int = 200, y: Int = 320, configure: PttButton.() -> Unit): Int {
        val b = PttButton(RuntimeEnvironment.getApplication()).apply(configure)
        b.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        b.layout(0, 0, 400, 400)
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        b.draw(Canvas(bmp))
        return bmp.getPixel(x, y)
    }

    @Test fun idlePressedAndDisabledBallsAreOpaqueAndDistinct() {
        val idle = pixel {}
        val pressed = pixel { isPressed = true }
        val disabled = pixel { pttEnabled = false }
        listOf(idle, pressed, disabled).forEach { assertEquals(255, Color.alpha(it)) }
        assertNotEquals(idle, pressed)
        assertNotEquals(idle, disabled)
        assertNotEquals(pressed, disabled)
        // The rim (radius 200 - 18 dp, its 2 dp stroke 1 dp inside) is a lighter ring round the ball.
        assertTrue(Color.red(pixel(y = 381) {}) > Color.red(idle) + 0x30)
    }
}

/*
 * Records a red square into a RenderNodeWrapper, replays it shifted by its translation into a
 * bitmap, and checks the pixels at the square's edges. It runs once with the wrapper's own node
 * and once with a CompatRenderNode put in through reflection. Drawing must follow the order
 * setPosition, beginRecording, endRecording, then drawRenderNode.
 */
package com.vallezo.android.sdk.data.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderNodeWrapperTest {

    /** Records a red 10x10 node, replays it translated by (5, 5) into a 20x20 bitmap. */
    private fun replay(wrapper: RenderNodeWrapper) {
        wrapper.setPosition(Rect(0, 0, 10, 10))
        val canvas = wrapper.beginRecording()!!
        canvas.drawRect(0f, 0f, 10f, 10f, Paint().apply { color = Color.RED })
        wrapper.endRecording(canvas)
        assertTrue(wrapper.hasDisplayList())
        wrapper.translationX = 5f
        wrapper.translationY = 5f
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        wrapper.drawRenderNode(Canvas(bitmap))
        // Translated by 5, the 10 px square covers pixels 5 to 14 on each axis, so 4 and 15 must
        // stay transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(4, 4))
        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        assertEquals(Color.RED, bitmap.getPixel(14, 14))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(15, 15))
        wrapper.discardDisplayList()
        assertFalse(wrapper.hasDisplayList())
    }

    @Test
    fun recordsAndReplaysOnSdk35() {
        replay(RenderNodeWrapper("page"))
    }

    @Test
    fun recordsAndReplaysThroughPicture() {
        // Only SDK 35 runs here, so the node used up to API 28 is put in place directly.
        val wrapper = RenderNodeWrapper("page")
        // Reflection swaps the private renderNode field for a CompatRenderNode.
        RenderNodeWrapper::class.java.getDeclaredField("renderNode").apply { isAccessible = true }
            .set(wrapper, CompatRenderNode("page"))
        replay(wrapper)
    }
}

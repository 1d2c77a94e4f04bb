package com.vallezo.android.sdk.geometry.algorithm

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.RotatedRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sin

class GeometryAlgorithmsTest {

    private fun pt(x: Float, y: Float) = TouchPoint(x, y)

    @Test
    fun convexHullKeepsOnlyTheStrictCorners() {
        val cloud = listOf(
            pt(0f, 0f), pt(5f, 0f), pt(10f, 0f), pt(3f, 4f), pt(10f, 10f),
            pt(6f, 2f), pt(0f, 10f), pt(5f, 9f), pt(2f, 7f),
        )
        val hull = ConvexHullAlgorithm.findConvexHull(cloud).map { it.x to it.y }
        // (5,0) lies on an edge and is dropped; the interior points never appear.
        assertEquals(setOf(0f to 0f, 10f to 0f, 10f to 10f, 0f to 10f), hull.toSet())
        assertEquals(4, hull.size)
        // Three points or fewer give no hull at all.
        assertTrue(ConvexHullAlgorithm.findConvexHull(cloud.take(3)).isEmpty())
    }

    @Test
    fun minimumBoundingRectOfARotatedRectangle() {
        val source = RotatedRect(pt(50f, 40f), 100f, 40f, 0.3f)
        val corners = source.realPoints
        // Corners, edge midpoints and the centre, as a drawn outline would give.
        val outline = corners + corners.indices.map {
            val a = corners[it]
            val b = corners[(it + 1) % 4]
            pt((a.x + b.x) / 2, (a.y + b.y) / 2)
        } + pt(50f, 40f)
        val rect = MinimumBoundingRectAlgorithm.findMinimumBoundingRect(outline).swapWidthAndHeightIfNeeded()
        assertEquals(100f, rect.width, 1e-3f)
        assertEquals(40f, rect.height, 1e-3f)
        assertEquals(50f, rect.center.x, 1e-3f)
        assertEquals(40f, rect.center.y, 1e-3f)
        // The long side runs at 0.3 rad, up to a half turn.
        assertEquals(0f, sin(rect.rotationInRad - 0.3f), 1e-4f)
        assertEquals(100f * 40f, rect.width * rect.height, 0.1f)
        // Too few points for a hull give the empty rect.
        assertEquals(0f, MinimumBoundingRectAlgorithm.findMinimumBoundingRect(corners.take(3)).width, 0f)
    }
}

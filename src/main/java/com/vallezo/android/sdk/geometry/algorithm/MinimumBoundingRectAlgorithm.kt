/*
 * Finds the smallest-area rotated rectangle around note touch points. For each hull edge, it
 * rotates the hull by that edge's angle around the edge's first point and measures an axis-aligned
 * box. It keeps the box with the least area and maps its centre back to the original coordinates.
 */
package com.vallezo.android.sdk.geometry.algorithm

import com.vallezo.android.sdk.base.lite.utils.GeometryUtils
import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.RotatedRect
import kotlin.math.atan2
import com.vallezo.android.sdk.base.data.TouchPoint as BaseTouchPoint
import com.vallezo.android.sdk.geometry.utils.GeometryUtils as NoteGeometryUtils

object MinimumBoundingRectAlgorithm {

     fun findMinimumBoundingRect(points: List<TouchPoint>): RotatedRect {
        val convexHull = ConvexHullAlgorithm.findConvexHull(points)
        // The hull step returns an empty list for three or fewer points, so those inputs end here
        // with RotatedRect.EMPTY.
        if (convexHull.size < 3) {
            return RotatedRect.EMPTY
        }
        var minArea = Float.POSITIVE_INFINITY
        var minRect: RotatedRect = RotatedRect.EMPTY.copy()
        for (index in convexHull.indices) {
            val p1: BaseTouchPoint = convexHull[index]
            // The modulo pairs the last hull point with the first, closing the polygon.
            val p2: BaseTouchPoint = convexHull[(index + 1) % convexHull.size]
            val theta =
                atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble()).toFloat()
            // Rotating by -theta about p1 puts the hull in this edge's frame, so the min and max
            // below give the box extents along and across the edge.
            val hullPointSet = convexHull.map { GeometryUtils.rotationTransform(it, p1, -theta) }
            val minX: Float = hullPointSet.minOf { it.x }
            val maxX: Float = hullPointSet.maxOf { it.x }
            val minY: Float = hullPointSet.minOf { it.y }
            val maxY: Float = hullPointSet.maxOf { it.y }
            val width: Float = maxX - minX
            val height: Float = maxY - minY
            val area: Float = width * height
            if (area < minArea) {
                minArea = area
                // The centre is found in the rotated frame, then rotated by +theta about p1 to
                // place it in the original coordinates.
                val rectX: Float = (minX + maxX) / 2
                val rectY: Float = (minY + maxY) / 2
                minRect = RotatedRect(
                    TouchPoint(rectX, rectY).let {
                        (GeometryUtils.rotationTransform(
                            it,
                            p1,
                            theta
                        ))
                    }.let { NoteGeometryUtils.toNoteTouchPoint(it) },
                    width,
                    height,
                    theta
                )
            }
        }
        return minRect
    }
}

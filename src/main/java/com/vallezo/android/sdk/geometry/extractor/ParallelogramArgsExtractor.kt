/*
 * Builds rotated-box arguments for a parallelogram from the first three outline points, taken as
 * consecutive corners a, b, c. Corner c may first be snapped so the two edges at b are equal.
 * Corner d then completes the shape by moving from c by the length and direction of b to a.
 * Finally the four corners are turned back about their centre by the b-to-c angle, so their bounds
 * give the shape's own width and height.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.GeometryConfigurations
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.utils.Debug
import kotlin.math.max
import kotlin.math.min

object ParallelogramArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val a = outline[0]
        val b = outline[1]
        var c = outline[2]

        val ba = TouchPointPair(b, a)

        c = correctPointForRhombusIf(ba, b, c)

        val cb = TouchPointPair(b, c)

        val d = GeometryUtils.findPointByDistance(c, ba.length(), ba.direction())

        val vertexList = listOf(a, b, c, d)
        val geometryCenter = GeometryUtils.gravityCenter(vertexList)
        val angle = cb.direction()
        val rectList = GeometryUtils.rotationTransform(vertexList, geometryCenter, -angle)
        val bounds = GeometryUtils.boundRect(rectList)

        return GeometryArgs().apply {
            cx = geometryCenter.x
            cy = geometryCenter.y
            width = bounds.width()
            height = bounds.height()
            rotateX = geometryCenter.x
            rotateY = geometryCenter.y
            rotation = angle
            // For counter-clockwise input the corner order becomes a, d, c, b, so points and
            // extras always run in the clockwise order that isClockwise tests for.
            if (GeometryUtils.isClockwise(TouchPointPair(a, b), TouchPointPair(b, c))) {
                points = listOf(a, b, c, d)
                extras = listOf(a, b, c, d, geometryCenter)
            } else {
                points = listOf(a, d, c, b)
                extras = listOf(a, d, c, b, geometryCenter)
            }
            // Runs last, once centre, size and rotation are assigned.
            updateCorners()
        }
    }

    // When both edges are nearly equal in length, scale bc to the length of ba.
    private fun correctPointForRhombusIf(ba: TouchPointPair, b: TouchPoint, c: TouchPoint): TouchPoint {
        val cb = TouchPointPair(b, c)
        val baLen = ba.length()
        val cbLen = cb.length()
        val maxLen = max(baLen, cbLen)
        val minLen = min(baLen, cbLen)

        // The ratio is always at least 1. For example, edges of 100 and 105 give 1.05. If that is
        // under the threshold, rate = 100/105 ≈ 0.952 pulls c toward b along the same line, so
        // |bc| becomes 100.
        if (maxLen / minLen < GeometryConfigurations.rhombusEdgeLenRatioMistakeThreshold) {
            Debug.i(javaClass, "correct to rhombus, rate: ${maxLen / minLen}")
            val dx = c.x - b.x
            val dy = c.y - b.y
            val rate = baLen / cbLen
            return TouchPoint(b.x + dx * rate, b.y + dy * rate)
        }
        return c
    }

}

/*
 * Turns four outline points, ordered as in the diagram, into an isosceles trapezoid. The d–c side
 * is the reference line. Corner a is projected onto it, and c and b are rebuilt so b mirrors a
 * about the middle of the shape. applyMirrorTransform then unrotates the corners to get the box
 * size and may flip the shape vertically.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import kotlin.math.PI

object IsoscelesTrapezoidArgsExtractor: IGeometryArgsExtractor {
    /**
     * d       c
     *   a   b
     */
    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        // The outline needs at least four points, or indexing throws.
        val a = outline[0]
        val b = outline[1]
        val c = outline[2]
        val d = outline[3]
        val dcPair = TouchPointPair(d, c)
        // adRadius is a's distance from the d–c line, which becomes the trapezoid height.
        val adRadius = dcPair.distance(a)
        val adCrossPoint = dcPair.findCrossPoint(a)
        val adcLength = TouchPointPair(d, adCrossPoint).length()
        // cAdjust steps back from c toward d by the same length that the projection of a sits from
        // d, so both legs get the same horizontal offset. With d (0,0), c (10,0) and a (2,5), the
        // projection is (2,0), adcLength is 2 and cAdjust is (8,0).
        val cAdjust = GeometryUtils.findPointByDistance(c, adcLength, dcPair.direction() + PI.toFloat())
        // bAdjust rises from cAdjust by the height in the direction from the projection to a. In
        // the example this gives (8,5), level with a.
        val bAdjust = GeometryUtils.findPointByDistance(cAdjust, adRadius, TouchPointPair(adCrossPoint, a).direction())
        val corners = listOf(a, bAdjust, c, d)
        val cx = GeometryUtils.gravityCenter(corners).x
        val cy = GeometryUtils.gravityCenter(corners).y
        val rotation = dcPair.direction()
        return GeometryArgs().apply {
            this.cx = cx
            this.cy = cy
            this.rotateX = cx
            this.rotateY = cy
            this.rotation = rotation
            this.points = listOf(a, bAdjust, c, d)
            this.extras = listOf(a, bAdjust, c, d, TouchPoint(cx, cy))
            applyMirrorTransform(this)
        }
    }

    private fun applyMirrorTransform(args: GeometryArgs) {
        val center = TouchPoint(args.cx, args.cy)
        // Undoing the rotation about the center puts the d–c side horizontal, so the bounding rect
        // gives the true width and height.
        val unrotatedPoints = GeometryUtils.rotationTransform(args.points, center, -args.rotation)
        val boundRect = GeometryUtils.boundRect(unrotatedPoints)
        args.apply {
            this.width = boundRect.width()
            this.height = boundRect.height()
            this.scaleX = center.x
            this.scaleY = center.y
            //upside
            if (unrotatedPoints.get(0).y > unrotatedPoints.get(3).y) {
                this.sy = -1f  // mirror vertically
            }
            updateCorners()
        }

    }
}

/*
 * Fits a trapezoid to a four-point outline by keeping a, c and d and moving b to b2, where line
 * c–b meets the line through a and a2. The corners are then un-rotated about d to read an
 * axis-aligned box for the center and size. d also serves as the rotation pivot.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object TrapezoidArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val a = outline[0]
        val b = outline[1]
        val c = outline[2]
        val d = outline[3]
        val vdc = TouchPointPair(d, c)
        // The 100 only places a helper point a2 from a along the direction of d–c, which defines
        // the line for b2.
        val a2 = GeometryUtils.findPointByDistance(a, 100f, vdc.direction())
        val b2 = TouchPointPair(c, b).findCrossPoint(TouchPointPair(a, a2))
        val points = listOf(a, b2, c, d)
        val rotation = vdc.direction()
        val corners = GeometryUtils.rotationTransform(points, d, -rotation)
        // This center lies in the un-rotated frame, while rotateX and rotateY stay at d in page
        // coordinates.
        val center = GeometryUtils.center(GeometryUtils.boundRect(corners))
        val boundRect = GeometryUtils.boundRect(corners)
        val arguments = GeometryArgs()
        with(arguments) {
            cx = center.x
            cy = center.y
            width = boundRect.width()
            height = boundRect.height()
            rotateX = d.x
            rotateY = d.y
            this.rotation = rotation
            this.points = listOf(a, b2, c, d)
            extras = listOf(a, b2, c, d)
        }
        arguments.updateCorners()
        return arguments
    }
}

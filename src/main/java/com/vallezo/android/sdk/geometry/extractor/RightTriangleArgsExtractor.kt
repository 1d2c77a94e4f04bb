/*
 * Fits a right triangle to a three-point outline. Its sides are sorted by length, the vertex
 * shared by the two shortest becomes b, and a is rebuilt on the longest side. Rotation and the two
 * legs are read from b–c and b–a. applyMirrorTransform then un-rotates the corners about b to get
 * the box and sets the mirror flags from where c and a lie relative to b.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object RightTriangleArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        // Indexing 0 to 2 below needs at least three sides.
        val sides = GeometryUtils.findAllSides(outline).sortedBy { it.length() }

        val ba = sides[0]
        val bc = sides[1]
        val ac = sides[2]

        // first throws NoSuchElementException if no outline point is an end point of both sides.
        val b = outline.first {
            ba.containsEndPoint(it) && bc.containsEndPoint(it)
        }
        val c = outline.first {
            bc.containsEndPoint(it) && ac.containsEndPoint(it)
        }

        val bcv = bc.getVerticalLine(b)
        // a is where the perpendicular to b–c through b meets a–c, so b–a is exactly at a right
        // angle to b–c.
        val a = bcv.findCrossPoint(ac)

        val arguments = GeometryArgs()

        with(arguments) {
            rotateX = b.x
            rotateY = b.y

            rotation = bc.direction()
            // rx is the leg along the rotation and ry is the perpendicular leg.
            rx = bc.length()
            ry = TouchPointPair(b, a).length()

            points = listOf(a, b, c)
            extras = listOf(a, b, c)
        }

        applyMirrorTransform(arguments)
        return arguments
    }

    private fun applyMirrorTransform(arguments: GeometryArgs) {
        val b = arguments.points[1]
        // Rotating by -rotation about b lays b–c along the x axis, so the bound rect lines up with
        // the legs.
        val rotatedPoints = GeometryUtils.rotationTransform(
            arguments.points,
            b,
            -arguments.rotation
        )

        val rotateRect = GeometryUtils.boundRect(rotatedPoints)
        val a = rotatedPoints[0]
        val c = rotatedPoints[2]

        arguments.cx = rotateRect.centerX()
        arguments.cy = rotateRect.centerY()
        arguments.width = rotateRect.width()
        arguments.height = rotateRect.height()
        arguments.scaleX = b.x
        arguments.scaleY = b.y

        // sx and sy are only ever set to -1 here; otherwise they keep the GeometryArgs default.
        // For example, c.x < b.x after the rotation mirrors the shape horizontally about
        // scaleX/scaleY, which is b.
        if (c.x < b.x) {
            arguments.sx = -1f
        }
        if (a.y > b.y) {
            arguments.sy = -1f
        }

        arguments.updateCorners()
    }
}

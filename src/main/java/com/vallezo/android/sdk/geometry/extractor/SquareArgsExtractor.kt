/*
 * Builds a square from the first three outline points: a–b is one side, and c only decides which
 * side of a–b the square lies on. d and c2 are placed one side length from a and b, and their
 * centroid with a and b is both the center and the pivot. applyExtraArguments un-rotates the
 * corners about that center to read width and height before updateCorners.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.utils.signFactor

object SquareArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {

        val a = outline[0]
        val b = outline[1]
        val c = outline[2]
        val width = GeometryUtils.distanceTo(a, b)
        val vab = TouchPointPair(a, b)
        // The signFactor of c's signed distance scales the width, so the far side lands on the
        // same side of a–b as c.
        val distance = signFactor(vab.signedDistance(c)) * width
        val d = vab.findPointByDistance(distance, a)
        val c2 = vab.findPointByDistance(distance, b)
        val corners = listOf(a, b, c2, d)
        val rotationCenter = GeometryUtils.gravityCenter(corners)
        val rotation = vab.direction()

        val arguments = GeometryArgs()
        with(arguments) {
            cx = rotationCenter.x
            cy = rotationCenter.y
            rotateX = rotationCenter.x
            rotateY = rotationCenter.y
            this.rotation = rotation
            points = corners.toList()
            // extras holds the four corners followed by the center, five points in all.
            extras = corners + rotationCenter
        }
        applyExtraArguments(arguments)
        return arguments
    }

    private fun applyExtraArguments(arguments: GeometryArgs) {
        val center = TouchPoint(arguments.cx, arguments.cy)
        // After rotating by -rotation about the center, the corners are axis-aligned, so the bound
        // rect gives the side lengths rather than the outer box of the tilted square.
        val unrotatedPoints = GeometryUtils.rotationTransform(arguments.points, center, -arguments.rotation)
        val boundRect = GeometryUtils.boundRect(unrotatedPoints)
        arguments.width = boundRect.width()
        arguments.height = boundRect.height()
        arguments.updateCorners()
    }
}

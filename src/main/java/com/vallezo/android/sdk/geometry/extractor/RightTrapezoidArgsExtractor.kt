/*
 * Turns a four-point outline a, b, c, d into GeometryArgs for a right trapezoid with a–d as its
 * leg, whose length becomes the height. b and c are moved to new points that keep their drawn
 * distances from a and d but take directions from vad.directionTo. The side d–c2 then gives the
 * width and the rotation. applyMirrorTransform only calls updateCorners, after every other field
 * is set.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object RightTrapezoidArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val a = outline[0]
        val b = outline[1]
        val c = outline[2]
        val d = outline[3]

        val vad = TouchPointPair(a, d)
        val vab = TouchPointPair(a, b)
        val vdc = TouchPointPair(d, c)
        // b2 keeps the drawn length of a–b, but its direction comes from vad.directionTo(b) rather
        // than from b itself.
        val b2 = GeometryUtils.findPointByDistance(a, vab.length(), vad.directionTo(b))
        val c2 = GeometryUtils.findPointByDistance(d, vdc.length(), vad.directionTo(c))
        val vdc2 = TouchPointPair(d, c2)
        val height = vad.length()
        // The center starts at the midpoint of d–c2 and is moved height/2 against vad's direction,
        // halfway back along the leg.
        val rotateCenter = GeometryUtils.findPointByDistance(vdc2.center(), height / 2, vad.reversedDirection())
        val rotation = vdc2.direction()

        val arguments = GeometryArgs()
        with(arguments) {
            cx = rotateCenter.x
            cy = rotateCenter.y
            width = vdc2.length()
            this.height = height

            rotateX = rotateCenter.x
            rotateY = rotateCenter.y
            this.rotation = rotation
            // points and extras both hold the corrected corners in the order a, b2, c2, d, where a
            // and d are unchanged.
            points = listOf(a, b2, c2, d)
            extras = listOf(a, b2, c2, d)
        }
        applyMirrorTransform(arguments)
        return arguments
    }

    private fun applyMirrorTransform(arguments: GeometryArgs) {
        arguments.updateCorners()
    }
}

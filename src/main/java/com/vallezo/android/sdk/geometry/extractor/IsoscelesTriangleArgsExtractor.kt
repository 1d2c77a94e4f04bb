/*
 * Builds an isosceles triangle from an outline. Among the detected angles, the one whose two sides
 * differ least in length becomes the apex. Both legs are rebuilt at the average of its side
 * lengths along the original side directions. applyExtraArguments unrotates about B to find the
 * box center and size, and sets mirror flags from where the apex and C fall.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.extension.minBy
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.utils.average

object IsoscelesTriangleArgsExtractor : IGeometryArgsExtractor {
    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val arg = GeometryArgs()
        val pointIndexMarkList = GeometryUtils.findAllAngles(outline)
        // The smallest side-length differ rate picks the angle whose sides are closest to equal.
        // If no angles are found, minBy returns null and the empty GeometryArgs is returned.
        val topAngle = pointIndexMarkList.minBy {
            it.sideLengthDifferRate()
        } ?: return arg
        val center = topAngle.center
        // Averaging both sides gives equal legs. Sides of 4 and 6 become two legs of 5.
        val radius: Float = average(topAngle.shortSideLength(), topAngle.longSideLength()).toFloat()
        val directionAB = topAngle.previousDirection()
        val directionAC = topAngle.nextDirection()
        val ptB = GeometryUtils.findPointByDistance(center, radius, directionAB)
        val ptC = GeometryUtils.findPointByDistance(center, radius, directionAC)
        return arg.apply {
            // Rotation pivots on B and follows the B→C base, so the base lies flat once unrotated.
            this.rotateX = ptB.x
            this.rotateY = ptB.y
            this.rotation = TouchPointPair(ptB, ptC).direction()
            this.points = listOf(center, ptB, ptC)
            this.extras = listOf(center, ptB, ptC)
        }.apply {
            applyExtraArguments(this)
        }
    }

    private fun applyExtraArguments(args: GeometryArgs) {
        val center = TouchPoint(args.rotateX, args.rotateY)
        val unrotatedPoints = GeometryUtils.rotationTransform(args.points, center, -args.rotation)
        val unrotatedRect = GeometryUtils.boundRect(unrotatedPoints)
        args.apply {
            // cx and cy are set before scaleX and scaleY read them, so the scale pivot is the
            // center of the unrotated box.
            this.cx = unrotatedRect.centerX()
            this.cy = unrotatedRect.centerY()
            this.width = unrotatedRect.width()
            this.height = unrotatedRect.height()
            this.scaleX = args.cx
            this.scaleY = args.cy
            // Take apex (0,0), B (-3,4), C (3,4) with rotation 0. The box center is (0,2), width 6
            // and height 4. The apex y of 0 is not above 2, so sy stays unchanged. C.x 3 > 0, so
            // sx becomes -1.
            if (unrotatedPoints.first().y > args.cy) this.sy = -1f  // mirror upside
            if (unrotatedPoints.last().x > args.cx) this.sx = -1f
            updateCorners()
        }
    }
}

/*
 * Fits a five-pointed star to a stroke's bounding box. The radius is the mean of half the box's
 * width and half its height, so a 200×100 box gives 75. Ten points alternate between inner and
 * outer vertices around the box centre and are built upright. The stroke's direction is stored
 * only as a rotation about that centre.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.utils.average
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object PentagramArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {

        val ellipseRect = GeometryUtils.boundRect(outline)
        val ellipseCenter = GeometryUtils.center(ellipseRect)
        val radius = average(ellipseRect.width() / 2f, ellipseRect.height() / 2f).toFloat()
        val simpleArgs = GeometryArgs().apply {
            cx = ellipseCenter.x
            cy = ellipseCenter.y
            r = radius
            extras = listOf(ellipseCenter)
        }

        // Inner vertices sit at 0.6 of the radius, which is 45 for a radius of 75. Point p2 lies
        // 54° above the leftward horizontal, which is 36° from vertical and half the 72° spacing,
        // so it falls midway between the top tip p1 and the next tip.
        val v2r = radius * 0.6f
        val angle = GeometryUtils.degreeToRad(54f)

        val p1 = TouchPoint(ellipseCenter.x, ellipseCenter.y - radius)
        val p2 = TouchPoint(ellipseCenter.x - cos(angle) * v2r, ellipseCenter.y - sin(angle) * v2r)

        val pointList = arrayListOf<TouchPoint>()
        val cycleAngle = GeometryUtils.degreeToRad(72f)

        repeat(5) {
            pointList.add(GeometryUtils.rotationTransform(p2, ellipseCenter, it * cycleAngle))
            pointList.add(GeometryUtils.rotationTransform(p1, ellipseCenter, it * cycleAngle))
        }

        // A quarter-turn offset is added to the first outline point's direction. The points
        // themselves stay unrotated.
        val rotationAngle = TouchPointPair(ellipseCenter, outline.first()).direction() + (PI / 2).toFloat()
        return GeometryArgs().apply {
            cx = ellipseCenter.x
            cy = ellipseCenter.y
            r = radius
            rotateX = ellipseCenter.x
            rotateY = ellipseCenter.y
            rotation = rotationAngle
            points = pointList
            extras = listOf(ellipseCenter, *pointList.toTypedArray())
            applyExtraArguments(this)
        }
    }

    private fun applyExtraArguments(commonArguments: GeometryArgs) {
        commonArguments.apply {
            // Width and height are both the diameter, set before updateCorners reads them.
            width = r * 2
            height = r * 2
            updateCorners()
        }
    }

}

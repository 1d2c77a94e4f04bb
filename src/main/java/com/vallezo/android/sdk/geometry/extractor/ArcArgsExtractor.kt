/*
 * Fits a circular arc through a stroke's two ends and a third point set by its bulge, centred
 * where two chord bisectors cross. Radius, start and end directions and a sweep signed by turning
 * direction all follow from that centre.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ArcArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val p1 = outline.first()
        val p2 = outline.last()
        val pp = TouchPointPair(p1, p2)
        val farthestPoint = pp.farthestPoint(outline)
        // The distance is signed, so the side of the bulge is kept; p3 is then derived from it and
        // the chord centre.
        val distance = pp.signedDistance(farthestPoint)
        val p3 = pp.findPointByDistance(distance, pp.center())

        val pp1 = TouchPointPair(p1, p2).centralVerticalLine
        val pp2 = TouchPointPair(p1, p3).centralVerticalLine
        // Both bisectors pass through the centre of the circle through p1, p3 and p2, so they
        // cross there.
        val pCenter = pp1.findCrossPoint(pp2)

        val isClockwise = GeometryUtils.isClockwise(TouchPointPair(p1, p3), TouchPointPair(p3, p2))
        // A centre on p3's side of the chord means the arc wraps round more than half the circle.
        val isLongerArc = pp.isSameSide(p3, pCenter) // if isLongerArc, sweepAngle means angle of longer arc
        val args = GeometryArgs()
        args.cx = pCenter.x
        args.cy = pCenter.y
        args.r = com.vallezo.android.sdk.base.data.TouchPoint.distance(pCenter, p1).toFloat()
        args.startAngle = TouchPointPair(pCenter, p1).direction()
        args.endAngle = TouchPointPair(pCenter, p2).direction()
        args.sweepAngle = getSweepAngle(args.endAngle - args.startAngle, isLongerArc, isClockwise)
        args.extras = listOf(pCenter, p1, p2, p3)
        return args
    }

    /**
     * Picks either the raw gap or its complement, 2π minus it, and makes clockwise positive.
     * Example: a gap of 1.0 rad gives 1.0 and about 5.28, so a longer clockwise arc returns 5.28.
     */
    private fun getSweepAngle(deltaAngle: Float, isLongerArc: Boolean, isClockwise: Boolean): Float {
        val absDeltaAngle = abs(deltaAngle)
        val anotherDeltaAngle: Float = (2 * PI - absDeltaAngle).toFloat()
        return when (isClockwise) {
            true -> when (isLongerArc) {
                true -> max(absDeltaAngle, anotherDeltaAngle) // 1 0
                else -> min(absDeltaAngle, anotherDeltaAngle) // 0 0
            }
            else -> when (isLongerArc) {
                true -> -max(absDeltaAngle, anotherDeltaAngle) // 1 1
                else -> -min(absDeltaAngle, anotherDeltaAngle) // 0 1
            }
        }
    }

}

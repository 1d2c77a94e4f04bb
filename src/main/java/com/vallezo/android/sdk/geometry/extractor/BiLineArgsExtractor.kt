/*
 * Builds a pair of lines from two strokes, given as four endpoints. The longer stroke is kept as
 * the base, and two more points come from its ends and the outline's greatest signed distance from
 * it.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object BiLineArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val pp1 = TouchPointPair(outline[0], outline[1])
        val pp2 = TouchPointPair(outline[2], outline[3])
        val pp = GeometryUtils.longer(pp1, pp2)
        val farthestPoint = pp.farthestPoint(outline)
        val distance = pp.signedDistance(farthestPoint)
        // Order is base start, base end, then the point derived from each of them, in the same
        // order.
        val list: List<TouchPoint> = listOf(
            pp.p1, pp.p2, pp.findPointByDistance(distance, pp.p1), pp.findPointByDistance(distance, pp.p2)
        )
        return GeometryArgs().also {
            it.points = list
        }
    }

}

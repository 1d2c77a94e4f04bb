/*
 * Finds an asterisk's centre and radius from three strokes given as six endpoints in pairs. The
 * centre of the pair made by two stroke crossings becomes the shape's centre, and the mean
 * endpoint distance from it becomes the radius.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object AsteriskArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val pp1 = TouchPointPair(outline[0], outline[1])
        val pp2 = TouchPointPair(outline[2], outline[3])
        val pp3 = TouchPointPair(outline[4], outline[5])
        val cp1 = pp1.findCrossPoint(pp2)
        val cp2 = pp2.findCrossPoint(pp3)
        val center = TouchPointPair(cp1, cp2).center()
        val radius = GeometryUtils.averageDistance(center, outline)
        return GeometryArgs().also {
            it.cx = center.x
            it.cy = center.y
            it.r = radius
            // The centre leads the extras, followed by every outline point.
            it.extras = listOf(center, *outline.toTypedArray())
        }
    }

}

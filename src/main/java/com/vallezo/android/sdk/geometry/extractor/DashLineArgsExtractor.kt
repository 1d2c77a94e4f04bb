/*
 * Reduces a dashed-line stroke to one segment between the two points that
 * GeometryUtils.farthestPointPair picks from the outline, so every other point is dropped.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object DashLineArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val farthestPointPair = GeometryUtils.farthestPointPair(outline)
        return GeometryArgs().also {
            it.points = listOf(farthestPointPair.p1, farthestPointPair.p2)
        }
    }

}

/*
 * Simplifies an open stroke into a polyline made of both end points with the knee points between
 * them. Points packed too closely together are then thinned.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.GeometryConfigurations
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.utils.atLeast

object PolylineArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val filterRadius = 10f
        val kneePointList = GeometryUtils.findKneePoints(outline, filterRadius, false)
        val points = arrayListOf<TouchPoint>().apply {
            add(outline.first())
            addAll(kneePointList)
            add(outline.last())
        }
        // atLeast puts a floor of pathResampleMinSpacing under the spacing. For example, a
        // computed 3 with a floor of 5 yields 5.
        val resampleSpacing = GeometryUtils.getResampleSpacing(points).atLeast(GeometryConfigurations.pathResampleMinSpacing)
        return GeometryArgs().apply {
            this.points = GeometryUtils.cleanClosePoints(points, resampleSpacing)
        }
    }

}

/*
 * Reduces a stroke to polygon vertices: its first point followed by the knee points found along
 * it.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.GeometryConfigurations
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object PolygonArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val kneePointList = GeometryUtils.findKneePoints(outline).toMutableList()
        // A knee closer than polygonKneePointMinSpacing to the stroke's start would nearly repeat
        // the start point added below, so it is dropped. The same test runs at the stroke's end,
        // and the end point itself is never appended.
        if (GeometryUtils.distance(outline.first(), kneePointList.first()) < GeometryConfigurations.polygonKneePointMinSpacing) {
            kneePointList.removeFirstOrNull()
        }
        if (kneePointList.isNotEmpty() && GeometryUtils.distance(outline.last(), kneePointList.last()) < GeometryConfigurations.polygonKneePointMinSpacing) {
            kneePointList.removeLastOrNull()
        }

        val points = arrayListOf<TouchPoint>().apply {
            add(outline.first())
            addAll(kneePointList)
        }

        return GeometryArgs().apply {
            this.points = points
        }

    }

}

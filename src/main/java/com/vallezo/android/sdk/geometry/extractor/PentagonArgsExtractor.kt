/*
 * Fits a regular pentagon to a stroke. The centre is the mean of the outline points, the radius is
 * their mean distance from it, and the first vertex points toward the stroke's first point.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object PentagonArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val geometryCenter = TouchPoint(outline.map { it.x }.average().toFloat(), outline.map { it.y }.average().toFloat())
        val radius = GeometryUtils.averageDistance(geometryCenter, outline)
        val startAngle = TouchPointPair(geometryCenter, outline.first()).direction()
        val points = arrayListOf<TouchPoint>()
        repeat(5) {
            // Vertices step by 2π/5 (72°) from startAngle. For example, startAngle 0 gives 0,
            // 1.257, 2.513, 3.770 and 5.027 rad.
            val rad = startAngle + it * (Math.PI * 2 / 5)
            val p = GeometryUtils.findPointByDistance(geometryCenter, radius, rad.toFloat())
            points.add(p)
        }
        return GeometryArgs().apply {
            cx = geometryCenter.x
            cy = geometryCenter.y
            r = radius
            this.startAngle = startAngle
            this.points = points
            // The centre comes first in extras, ahead of the five vertices.
            extras = listOf(geometryCenter, *points.toTypedArray())
        }
    }

}

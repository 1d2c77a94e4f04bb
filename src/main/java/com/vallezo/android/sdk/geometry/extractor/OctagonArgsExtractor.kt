/*
 * Builds a regular octagon the same way as the hexagon. The center is the mean of the outline
 * points and the radius is their average distance. Vertex 0 points toward the first outline point,
 * and the rest follow at π/4 steps. An empty outline gives NaN averages, and outline.first()
 * throws.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object OctagonArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val cx = outline.map { it.x }.average().toFloat()
        val cy = outline.map { it.y }.average().toFloat()
        val center = TouchPoint(cx, cy)
        val r = GeometryUtils.averageDistance(center, outline)
        val startAngle = TouchPointPair(center, outline.first()).direction()
        val points = mutableListOf<TouchPoint>()
        for (i in 0..7) {
            // Vertex i sits at startAngle + i·π/4, so vertex 2 is a quarter turn from vertex 0.
            val angle = i * (Math.PI / 4).toFloat() + startAngle
            val p = GeometryUtils.findPointByDistance(center, r, angle)
            points.add(p)
        }
        return GeometryArgs().apply {
            this.cx = center.x
            this.cy = center.y
            this.r = r
            this.startAngle = startAngle
            this.points = points
            // The center is stored ahead of the eight vertices.
            this.extras = listOf(center) + points
        }
    }
}

/*
 * Builds a regular hexagon from an outline. The center is the mean of the outline points and the
 * radius is their average distance from it. The first vertex points toward the first outline
 * point, and the other five follow at steps of π/3. An empty outline gives NaN averages, and
 * outline.first() throws.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object HexagonArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val cx = outline.map { it.x }.average().toFloat()
        val cy = outline.map { it.y }.average().toFloat()
        val center = TouchPoint(cx, cy)
        val r = GeometryUtils.averageDistance(center, outline)
        // The start angle anchors vertex 0 so the hexagon keeps the drawn orientation instead of a
        // fixed one.
        val startAngle = TouchPointPair(center, outline.first()).direction()
        val points = mutableListOf<TouchPoint>()
        for (i in 0..5) {
            // Vertex i sits at startAngle + i·π/3; with startAngle 0.2 the angles run 0.2, about
            // 1.247, 2.294 and so on.
            val angle = i * (Math.PI / 3).toFloat() + startAngle
            val p = GeometryUtils.findPointByDistance(center, r, angle)
            points.add(p)
        }
        return GeometryArgs().apply {
            this.cx = center.x
            this.cy = center.y
            this.r = r
            this.startAngle = startAngle
            this.points = points
            // The center comes first in extras here, ahead of the six vertices.
            this.extras = listOf(center) + points
        }
    }
}

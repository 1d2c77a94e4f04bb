/*
 * Fits a parabola whose base runs from the first to the last outline point. The apex height is the
 * signed distance of the outline point farthest from that base.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair

object ParabolaArgsExtractor : IGeometryArgsExtractor {
    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val p1 = outline.first()
        val p2 = outline.last()
        val bottomLine: TouchPointPair = TouchPointPair(p1, p2)
        val topPoint = bottomLine.farthestPoint(outline)
        // A signed distance records which side of the base the apex lies on. Negative values are
        // stored unchanged as height.
        val height = bottomLine.signedDistance(topPoint)
        // The apex is placed over the base midpoint at the signed height, not at the sampled point
        // itself.
        val topPointProjection = bottomLine.findPointByDistance(
            height,
            bottomLine.center()
        )
        return GeometryArgs().apply {
            this.x = p1.x
            this.y = p1.y
            this.width = bottomLine.length()
            this.height = height
            this.rotation = bottomLine.direction()
            this.extras = listOf(p1, p2, topPointProjection)
        }
    }
}

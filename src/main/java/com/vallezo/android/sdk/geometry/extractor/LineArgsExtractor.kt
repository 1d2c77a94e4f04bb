/*
 * Fits a straight line to an outline by taking its farthest point pair as the endpoints.
 * applyExtraArguments snaps nearly horizontal or vertical lines exactly onto the axis. It then
 * stores the first endpoint as the origin and rotation pivot, the length as width, and the line's
 * direction as rotation. No height is set.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object LineArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val farthestPointPair = GeometryUtils.farthestPointPair(outline)
        return GeometryArgs().apply {
            this.points = listOf(farthestPointPair.p1, farthestPointPair.p2)
            applyExtraArguments(this)
        }
    }

    private fun applyExtraArguments(args: GeometryArgs) {
        var pt1 = args.points.first()
        val pt2 = args.points.last()
        val line = TouchPointPair(pt1, pt2)
        // correct horizontal or vertical
        correctShapeDirection(line)
        // correctShapeDirection may change the coordinates of line.p1, so pt1 is re-read after the
        // call.
        pt1 = line.p1
        args.apply {
            this.left = pt1.x
            this.top = pt1.y
            this.width = line.length()
            this.rotateX = pt1.x
            this.rotateY = pt1.y
            this.rotation = line.direction()
        }
    }

    private fun correctShapeDirection(line: TouchPointPair) {
        // Only p1 moves, copying p2's y or x. The vertical check runs on the already corrected
        // line.
        if (GeometryUtils.isHorizontal(line)) line.p1.y = line.p2.y
        if (GeometryUtils.isVertical(line)) line.p1.x = line.p2.x
    }
}

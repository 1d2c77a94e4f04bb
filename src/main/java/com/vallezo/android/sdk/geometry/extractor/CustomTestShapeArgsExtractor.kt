/*
 * Builds a test shape from the outline's farthest-apart pair. With three or more points, the
 * second outline point goes between the pair. A box is then taken from the first and last points.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import kotlin.math.abs

object CustomTestShapeArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val pp = GeometryUtils.farthestPointPair(outline)
        val args = GeometryArgs()
        if (outline.size >= 3) {
            args.points = listOf(pp.p1, outline[1], pp.p2)
        } else {
            args.points = listOf(pp.p1, pp.p2)
        }
        applyExtraArguments(args)
        return args
    }

    /**
     * First is taken as left-top and last as right-bottom without sorting, so abs keeps the size
     * positive: (30,5) and (10,20) give width 20, height 15.
     */
    private fun applyExtraArguments(args: GeometryArgs) {
        val leftTop = args.points.first()
        val rightBottom = args.points.last()
        args.left = leftTop.x
        args.top = leftTop.y
        args.right = rightBottom.x
        args.bottom = rightBottom.y
        args.width = abs(args.right - args.left)
        args.height = abs(args.bottom - args.top)
    }
}

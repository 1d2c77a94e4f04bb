/*
 * Fits a circle: the mean of all outline coordinates is the centre, and the mean distance to that
 * centre is the radius, rx and ry.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object CircleArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val cx = outline.map { it.x }.average().toFloat()
        val cy = outline.map { it.y }.average().toFloat()
        val point = TouchPoint(cx, cy)
        val radius = GeometryUtils.averageDistance(point, outline)
        val args = GeometryArgs()
        args.cx = cx
        args.cy = cy
        args.r = radius
        args.rx = radius
        args.ry = radius
        applyExtraArguments(args)
        return args
    }

    /**
     * Width and height are the diameter, so r 10 gives a 20 by 20 box before updateCorners runs.
     */
    private fun applyExtraArguments(args: GeometryArgs) {
        args.width = 2 * args.r
        args.height = 2 * args.r
        args.updateCorners()
    }

}

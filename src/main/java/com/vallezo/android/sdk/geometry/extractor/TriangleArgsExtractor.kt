/*
 * Picks three corners from an outline: the two farthest-apart points, plus a third point that
 * diagonalPair.farthestPoint chooses. They are ordered p1, third, p2, so the third point is the
 * middle corner. The list passes through RightAngleUtils.correctRightAngleIf, and only points is
 * set.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.geometry.utils.RightAngleUtils

object TriangleArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val diagonalPair = GeometryUtils.farthestPointPair(outline)
        val farthestPoint = diagonalPair.farthestPoint(outline)
        val arguments = GeometryArgs()
        val corners = mutableListOf(diagonalPair.p1, farthestPoint, diagonalPair.p2)
        arguments.points = RightAngleUtils.correctRightAngleIf(corners)
        return arguments
    }
}

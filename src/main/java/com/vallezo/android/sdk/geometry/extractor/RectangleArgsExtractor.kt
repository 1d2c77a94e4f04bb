/*
 * Fits a rotated rectangle to a stroke by taking its minimum bounding rectangle with its direction
 * corrected. It stores the corners, the centre and the rotation.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.extension.mergeList
import com.vallezo.android.sdk.geometry.algorithm.MinimumBoundingRectAlgorithm
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object RectangleArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val rotatedRect = MinimumBoundingRectAlgorithm.findMinimumBoundingRect(outline).let {
            GeometryUtils.correctDirection(it)
        }
        val geometryCenter = rotatedRect.center
        val points = rotatedRect.realPoints
        return GeometryArgs().apply {
            cx = geometryCenter.x
            cy = geometryCenter.y
            rotateX = geometryCenter.x
            rotateY = geometryCenter.y
            rotation = rotatedRect.rotationInRad
            this.points = points
            // extras holds the corners followed by the centre.
            extras = points.mergeList(listOf(geometryCenter))
            applyExtraArguments(this)
        }
    }

    private fun applyExtraArguments(commonArguments: GeometryArgs) {
        commonArguments.apply {
            val rotateCenter = TouchPoint(cx, cy)
            // The corners are turned back by the rotation about the centre, so the bounds measure
            // the rectangle's own sides. A 100×50 rectangle at 30° has axis-aligned bounds of
            // about 111.6×93.3, but once unrotated it gives 100×50.
            val rectList = GeometryUtils.rotationTransform(points, rotateCenter, -rotation)
            val rect = GeometryUtils.boundRect(rectList)
            width = rect.width()
            height = rect.height()
            updateCorners()
        }
    }

}

/*
 * Builds an equilateral triangle from a stroke. The stroke's first point is one vertex, and the
 * other two come from turning it 120° and then another 120° about the outline's centroid.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object RegularTriangleArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
         val geometryCenter = GeometryUtils.gravityCenter(outline)
         val p0 = outline.first()
         val p1 = GeometryUtils.rotationTransform(p0, geometryCenter, (2 * Math.PI / 3).toFloat())
         val p2 = GeometryUtils.rotationTransform(p1, geometryCenter, (2 * Math.PI / 3).toFloat())
         // The pivot is p1, not the centroid, and the rotation is the direction of the p1-to-p2
         // edge.
         val rotation = TouchPointPair(p1, p2).direction()
         return GeometryArgs().apply {
             rotateX = p1.x
             rotateY = p1.y
             this.rotation = rotation
             points = listOf(p0, p1, p2)
             extras = listOf(p0, p1, p2, geometryCenter)
             applyExtraArguments(this)
         }
    }

    private fun applyExtraArguments(commonArguments: GeometryArgs) {
        commonArguments.apply {
            val rotateCenter = TouchPoint(rotateX, rotateY)
            // Unrotating about p1 lays the p1–p2 edge flat. The centre of the resulting bounds,
            // not the centroid, becomes cx, cy and the scale origin.
            val rectList = GeometryUtils.rotationTransform(points, rotateCenter, -rotation)
            val rect = GeometryUtils.boundRect(rectList)

            cx = rect.centerX()
            cy = rect.centerY()
            width = rect.width()
            height = rect.height()
            scaleX = cx
            scaleY = cy
            // sy = -1 when p0 falls below the box centre after unrotating, and sx = -1 when p2
            // falls to its right. These record which way the triangle faces.
            if (rectList.first().y > cy) {
                sy = -1.0f
            }
            if (rectList.last().x > cx) {
                sx = -1.0f
            }
            updateCorners()
        }
    }

}

/*
 * Builds a rhombus from the first three outline points. Point c is moved along b→c to the length
 * of b→a, so both edges at b match. Point d then completes the shape by moving from there along
 * b→a.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object RhombusArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val a = outline[0]
        val b = outline[1]
        val c = outline[2]

        val ba = TouchPointPair(b, a)
        val bc = TouchPointPair(b, c)

        val cPoint = GeometryUtils.findPointByDistance(b, ba.length(), bc.direction())
        val d = GeometryUtils.findPointByDistance(cPoint, ba.length(), ba.direction())

        val vertexList = listOf(a, b, cPoint, d)
        val geometryCenter = GeometryUtils.gravityCenter(vertexList)
        // The angle points from the centre to a vertex, along a diagonal, so the unrotated bounds
        // are the two diagonal lengths. For example, a=(0,10), b=(0,0), c=(30,0) give cPoint
        // (10,0) and d (10,10), and both bounds are about 14.14.
        val angle = TouchPointPair(geometryCenter, cPoint).direction()
        val rectList = GeometryUtils.rotationTransform(vertexList, geometryCenter, -angle)
        val bounds = GeometryUtils.boundRect(rectList)

        return GeometryArgs().apply {
            cx = geometryCenter.x
            cy = geometryCenter.y
            width = bounds.width()
            height = bounds.height()
            rotateX = geometryCenter.x
            rotateY = geometryCenter.y
            rotation = angle
            points = listOf(a, b, cPoint, d)
            extras = listOf(a, b, cPoint, d, geometryCenter)
            updateCorners()
        }
    }
}

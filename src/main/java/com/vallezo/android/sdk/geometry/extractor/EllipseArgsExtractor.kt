/*
 * Fits an ellipse to a stroke outline. The farthest point pair is taken as the long axis, its
 * center as the ellipse center, and the distance from that axis to the outline point farthest from
 * it as the short radius. extractArgs fills GeometryArgs with the center, radii, rotation and four
 * box corners. applyExtraArguments then reads those values back to derive width and height, so it
 * must run after they are set.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object EllipseArgsExtractor: IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val longAxis = GeometryUtils.farthestPointPair(outline)
        val center = longAxis.center()
        val farthest = longAxis.farthestPoint(outline)
        val shortRadius = longAxis.distance(farthest)
        // Offsets ±shortRadius from each axis end, listed p1, p2, p2, p1, so consecutive entries
        // walk around the box instead of crossing it.
        val cornerPoints = listOf(
            longAxis.findPointByDistance(shortRadius, longAxis.p1),
            longAxis.findPointByDistance(shortRadius, longAxis.p2),
            longAxis.findPointByDistance(-shortRadius, longAxis.p2),
            longAxis.findPointByDistance(-shortRadius, longAxis.p1)
        )
        return GeometryArgs().apply {
            this.cx = center.x
            this.cy = center.y
            // rx is half the axis but ry is the full shortRadius, because shortRadius is already
            // measured from the axis. An axis of length 10 with a farthest point 3 away gives rx 5
            // and ry 3.
            this.rx = longAxis.length() / 2
            this.ry = shortRadius
            this.rotateX = center.x
            this.rotateY = center.y
            this.rotation = longAxis.direction()
            this.points = cornerPoints
            this.extras = cornerPoints + center
            applyExtraArguments(this)
        }
    }

    private fun applyExtraArguments(args: GeometryArgs) {
        val center = TouchPoint(args.cx, args.cy)
        // Rotating the corners by -rotation about the center lines the box up with the x and y
        // axes, so the bounding rect gives the unrotated width and height.
        val unrotatedPoints = GeometryUtils.rotationTransform(args.points, center, -args.rotation)
        val boundRect = GeometryUtils.boundRect(unrotatedPoints)
        args.apply {
            this.width = boundRect.width()
            this.height = boundRect.height()
            updateCorners()
        }
    }
}

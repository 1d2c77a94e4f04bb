/*
 * Computes the convex hull of touch points by the monotone-chain method: points are sorted by x
 * then y, a lower and an upper chain are built in opposite scan directions, and the chains are
 * joined.
 */
package com.vallezo.android.sdk.geometry.algorithm

import com.vallezo.android.sdk.base.data.TouchPoint

object ConvexHullAlgorithm {
    fun findConvexHull(points: List<TouchPoint>): List<TouchPoint> {
        // Three or fewer points yield an empty list, not a hull.
        if (points.size <= 3) {
            return emptyList()
        }
        val sortedList = points.sortedWith(compareBy({ it.x }, { it.y }))
        // Build the lower hull
        val lowerHull: MutableList<TouchPoint> = ArrayList()
        for (p in sortedList) {
            // Pops the last point while the turn is not to the left, which also drops collinear
            // points.
            while (lowerHull.size >= 2 && cross(
                    lowerHull[lowerHull.size - 2],
                    lowerHull[lowerHull.size - 1],
                    p
                ) <= 0
            ) {
                lowerHull.removeAt(lowerHull.size - 1)
            }
            lowerHull.add(p)
        }

        // Build the upper hull
        val upperHull: MutableList<TouchPoint> = ArrayList()
        for (p in sortedList.asReversed()) {
            while (upperHull.size >= 2 && cross(
                    upperHull[upperHull.size - 2],
                    upperHull[upperHull.size - 1],
                    p
                ) <= 0
            ) {
                upperHull.removeAt(upperHull.size - 1)
            }
            upperHull.add(p)
        }

        // Both chains include the first and last sorted points; distinct() removes such repeats.
        return (lowerHull + upperHull).distinct()
    }

    /**
     * With o=(0,0), a=(1,0), b=(0,1), the result is 1*1 - 0*0 = 1; a positive result is a
     * counter-clockwise turn and zero is collinear.
     */
    fun cross(o: TouchPoint, a: TouchPoint, b: TouchPoint): Float {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
    }
}

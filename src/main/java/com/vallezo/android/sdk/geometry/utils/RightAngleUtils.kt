package com.vallezo.android.sdk.geometry.utils

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Squares up corners that were drawn nearly right.
 */
object RightAngleUtils {

    /** A corner within this (10°) of a right angle is made exactly right. */
    private val TOLERANCE = (10 * PI / 180).toFloat()

    /**
     * Looks at the corner at points[1], between points[0] and points[2]. When it is within 10° of
     * a right angle, points[2] is turned about points[1], keeping its distance, until the corner is
     * exactly right; points[0] and points[1] stay. The list is changed in place and returned.
     * Example: (0,-10), (0,0), (10,1) become (0,-10), (0,0), (10.05,0).
     */
    fun correctRightAngleIf(points: MutableList<TouchPoint>): List<TouchPoint> {
        if (points.size < 3) return points
        val vertex = points[1]
        val first = TouchPointPair(vertex, points[0]).direction()
        val second = TouchPointPair(vertex, points[2])
        // Signed turn from the first arm to the second, in (-π, π].
        var turn = second.direction() - first
        turn = atan2(sin(turn), cos(turn))
        val right = if (turn >= 0f) (PI / 2).toFloat() else (-PI / 2).toFloat()
        if (abs(turn - right) <= TOLERANCE) {
            points[2] = GeometryUtils.findPointByDistance(vertex, second.length(), first + right)
        }
        return points
    }
}

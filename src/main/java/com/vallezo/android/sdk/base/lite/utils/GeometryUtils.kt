package com.vallezo.android.sdk.base.lite.utils

import com.vallezo.android.sdk.base.data.TouchPoint
import kotlin.math.cos
import kotlin.math.sin

/**
 * Point geometry on plain page points (y grows downward, angles in radians).
 */
object GeometryUtils {

    /**
     * Turns p about center by angle and returns a new point; p itself is left as it is. A positive
     * angle turns clockwise on screen: (1,0) about (0,0) by π/2 gives (0,1).
     */
    fun rotationTransform(p: TouchPoint, center: TouchPoint, angle: Float): TouchPoint {
        val dx = p.x - center.x
        val dy = p.y - center.y
        val cos = cos(angle)
        val sin = sin(angle)
        return TouchPoint(center.x + dx * cos - dy * sin, center.y + dx * sin + dy * cos)
    }
}

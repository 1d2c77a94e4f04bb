package com.vallezo.android.sdk.geometry.utils

import com.vallezo.android.sdk.data.note.TouchPoint

/**
 * Quadratic Bézier helpers.
 */
object BezierUtils {

    /**
     * The control point of the quadratic curve from start to end that passes through onCurve at
     * its middle (t = 0.5), C = 2·P - (S + E)/2. The middle is where such a curve lies farthest
     * from its chord, so a stroke's farthest point maps to it: (0,0), (10,0) through (5,5) give
     * (5,10).
     */
    fun getControlPointByAnyPoint(start: TouchPoint, end: TouchPoint, onCurve: TouchPoint): TouchPoint =
        TouchPoint(2 * onCurve.x - (start.x + end.x) / 2f, 2 * onCurve.y - (start.y + end.y) / 2f)
}

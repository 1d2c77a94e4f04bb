package com.vallezo.android.sdk.data.note

import com.vallezo.android.sdk.base.data.TouchPoint as BaseTouchPoint

/**
 * One stylus sample, or one vertex of a shape: the position plus the pen's pressure, contact
 * size and the event time in milliseconds. Geometry code builds vertices from x and y alone.
 */
class TouchPoint(
    x: Float,
    y: Float,
    var pressure: Float = 0f,
    var size: Float = 0f,
    var timestamp: Long = 0L,
) : BaseTouchPoint(x, y) {

    override fun toString(): String = "TouchPoint($x, $y, p=$pressure, t=$timestamp)"
}

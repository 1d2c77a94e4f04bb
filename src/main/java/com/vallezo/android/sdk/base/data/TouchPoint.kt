package com.vallezo.android.sdk.base.data

import kotlin.math.hypot

/**
 * A point on the page, in view pixels (y grows downward). The geometry code moves points in
 * place, so x and y are writable.
 */
open class TouchPoint(var x: Float, var y: Float) {

    override fun toString(): String = "TouchPoint($x, $y)"

    companion object {
        /** Euclidean distance between two points. */
        @JvmStatic
        fun distance(a: TouchPoint, b: TouchPoint): Double =
            hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())
    }
}

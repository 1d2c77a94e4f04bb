/*
 * Holds the points of one stroke in order and keeps their bounding box up to date, so callers can
 * read its size without rescanning.
 */
package com.solvadex.voiceboard.hw

import android.graphics.RectF
import kotlin.math.hypot

/** A point of a stroke: position in view pixels, [t] in ms. */
data class InkPoint(val x: Float, val y: Float, val t: Long)

class InkStroke {
    val points = ArrayList<InkPoint>()
    val bounds = RectF()

    fun add(x: Float, y: Float, t: Long) {
        // The first point resets the box to itself, so the RectF's initial zero origin is never
        // unioned in.
        if (points.isEmpty()) bounds.set(x, y, x, y) else bounds.union(x, y)
        points.add(InkPoint(x, y, t))
    }
    fun isEmpty() = points.isEmpty()
    fun length(): Float {
        var l = 0f
        for (i in 1 until points.size)
            l += hypot((points[i].x - points[i - 1].x).toDouble(),
                (points[i].y - points[i - 1].y).toDouble()).toFloat()
        return l
    }
}

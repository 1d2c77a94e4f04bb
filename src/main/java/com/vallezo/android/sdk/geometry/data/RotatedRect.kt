package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.note.TouchPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A width × height box centred on center and turned by rotationInRad about it (clockwise on
 * screen for a positive angle); width runs along the rotation's direction.
 */
data class RotatedRect(
    val center: TouchPoint,
    val width: Float,
    val height: Float,
    val rotationInRad: Float,
) {

    /**
     * The four corners in page coordinates, in the order left-top, right-top, right-bottom,
     * left-bottom of the unrotated box.
     */
    val realPoints: List<TouchPoint>
        get() {
            val cos = cos(rotationInRad)
            val sin = sin(rotationInRad)
            return listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to 1f).map { (sx, sy) ->
                val dx = sx * width / 2f
                val dy = sy * height / 2f
                TouchPoint(center.x + dx * cos - dy * sin, center.y + dx * sin + dy * cos)
            }
        }

    /**
     * The same box described with width as its longer side: when height > width the sides are
     * swapped and the rotation turned by a quarter turn (+π/2, kept in (-π, π]).
     */
    fun swapWidthAndHeightIfNeeded(): RotatedRect {
        if (height <= width) return this
        val turned = rotationInRad + (PI / 2).toFloat()
        return RotatedRect(center, height, width, atan2(sin(turned), cos(turned)))
    }

    companion object {
        val EMPTY = RotatedRect(TouchPoint(0f, 0f), 0f, 0f, 0f)
    }
}

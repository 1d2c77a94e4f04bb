/*
 * Reads scale and translation entries from a Matrix by copying its nine values into an array
 * indexed by Matrix's own constants.
 */
package com.vallezo.android.sdk.extension

import android.graphics.Matrix
import android.graphics.PointF

fun Matrix.getMatrixValue(): FloatArray = FloatArray(9).also { getValues(it) }

fun FloatArray.getMatrixScaleX(): Float = this[Matrix.MSCALE_X]

fun FloatArray.getMatrixScaleY(): Float = this[Matrix.MSCALE_Y]

fun FloatArray.getMatrixTransX(): Float = this[Matrix.MTRANS_X]

fun FloatArray.getMatrixTransY(): Float = this[Matrix.MTRANS_Y]

fun Matrix.getScaleX(): Float = getMatrixValue().getMatrixScaleX()

/**
 * Maps the point through this matrix in place.
 */
fun Matrix.mapSelfPoint(point: PointF) {
    // mapPoints works on a float array, so x and y are copied into one and written back.
    val xy = floatArrayOf(point.x, point.y)
    mapPoints(xy)
    point.set(xy[0], xy[1])
}

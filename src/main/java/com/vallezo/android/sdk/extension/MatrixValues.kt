package com.vallezo.android.sdk.extension

import android.graphics.Matrix

// The plain-call forms of the matrix helpers; a file of their own, as they share JVM names with them.

fun getMatrixValue(matrix: Matrix): FloatArray = matrix.getMatrixValue()

fun getMatrixScaleX(values: FloatArray): Float = values.getMatrixScaleX()

fun getMatrixScaleY(values: FloatArray): Float = values.getMatrixScaleY()

fun getMatrixTransX(values: FloatArray): Float = values.getMatrixTransX()

fun getMatrixTransY(values: FloatArray): Float = values.getMatrixTransY()

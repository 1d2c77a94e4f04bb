package com.vallezo.android.sdk.extension

import android.graphics.Matrix

// The property forms of the matrix helpers; a file of their own, as they share JVM names with them.

val Matrix.matrixValue: FloatArray
    get() = getMatrixValue()

val FloatArray.matrixScaleX: Float
    get() = getMatrixScaleX()

val FloatArray.matrixScaleY: Float
    get() = getMatrixScaleY()

val FloatArray.matrixTransX: Float
    get() = getMatrixTransX()

val FloatArray.matrixTransY: Float
    get() = getMatrixTransY()

val Matrix.scaleX: Float
    get() = getScaleX()

package com.vallezo.android.sdk.geometry.extension

import android.graphics.RectF
import com.vallezo.android.sdk.data.Size

// The plain-call forms of some RectF helpers; a file of their own, as they share JVM names with them.

fun scaleRect(rect: RectF, scale: Float) = rect.scaleRect(scale)

fun resize(rect: RectF, size: Size) = rect.resize(size)

fun alignOrigin(rect: RectF, target: RectF) = rect.alignOrigin(target)

fun limitAndCenterIf(rect: RectF, limitRect: RectF, boundingRect: RectF) = rect.limitAndCenterIf(limitRect, boundingRect)

package com.vallezo.android.sdk.extension

import android.graphics.RectF
import com.vallezo.android.sdk.geometry.data.BoxInfo
import org.apache.commons.lang3.Range

/**
 * The receiver's simple class name, used as a log tag.
 */
fun Any.toSimpleNameString(): String = javaClass.simpleName

/**
 * The value forced into [minimum, maximum]; with 1..4, 0.6 gives 1.
 */
fun <T : Comparable<T>> Range<T>.clamp(value: T): T = fit(value)

fun RectF.isNaN(): Boolean = left.isNaN() || top.isNaN() || right.isNaN() || bottom.isNaN()

fun RectF.area(): Float = width() * height()

/**
 * BoxInfo.verCheck on plain rects: 0 when this rect's vertical span, widened by gap, overlaps the
 * viewport's; -1 when it lies above it and 1 when below, a span that only touches it included.
 */
fun RectF.verCheck(viewport: RectF, gap: Float): Int = BoxInfo.spanCheck(top - gap, bottom + gap, viewport.top, viewport.bottom)

fun Float.floor(): Float = kotlin.math.floor(this)

fun List<*>.isLastElement(index: Int): Boolean = index == lastIndex

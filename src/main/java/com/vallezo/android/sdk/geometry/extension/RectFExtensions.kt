package com.vallezo.android.sdk.geometry.extension

import android.graphics.RectF
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.geometry.data.BoxInfo

// Placement helpers on RectF. Each one changes the receiver in place unless it says otherwise.

/**
 * A new rect with the same coordinates.
 */
fun RectF.copy(): RectF = RectF(this)

/**
 * Multiplies all four coordinates, i.e. scales about (0, 0).
 */
fun RectF.scaleRect(scale: Float) {
    set(left * scale, top * scale, right * scale, bottom * scale)
}

/**
 * Keeps left and top and takes the given size.
 */
fun RectF.resize(size: Size) {
    set(left, top, left + size.width, top + size.height)
}

fun RectF.alignOrigin(target: RectF) {
    offsetTo(target.left, target.top)
}

/**
 * Moves the rect, keeping its size, so that it lies inside limitRect. On an axis where the rect is
 * larger than the limit it cannot, and its start edge goes to the limit's start instead; the
 * callers centre such an axis afterwards.
 */
fun RectF.limit(limitRect: RectF) {
    offsetTo(limitStart(left, width(), limitRect.left, limitRect.right),
            limitStart(top, height(), limitRect.top, limitRect.bottom))
}

private fun limitStart(start: Float, size: Float, min: Float, max: Float): Float = when {
    size >= max - min -> min
    start < min -> min
    start + size > max -> max - size
    else -> start
}

/**
 * Centres the rect on boundingRect on each axis where it is at least as large as boundingRect.
 */
fun RectF.alignCenterIf(boundingRect: RectF) {
    alignCenterHorizontalIf(boundingRect)
    alignCenterVerticalIf(boundingRect)
}

fun RectF.alignCenterHorizontalIf(boundingRect: RectF) {
    if (width() >= boundingRect.width()) {
        alignCenterHorizontal(boundingRect)
    }
}

fun RectF.alignCenterVerticalIf(boundingRect: RectF) {
    if (height() >= boundingRect.height()) {
        alignCenterVertical(boundingRect)
    }
}

fun RectF.alignCenterHorizontal(target: RectF) {
    offsetTo(target.centerX() - width() / 2f, top)
}

fun RectF.alignCenterVertical(target: RectF) {
    offsetTo(left, target.centerY() - height() / 2f)
}

fun RectF.centerAlign(target: RectF) {
    alignCenterHorizontal(target)
    alignCenterVertical(target)
}

fun RectF.leftAlign(target: RectF) {
    offsetTo(target.left, top)
}

fun RectF.rightAlign(target: RectF) {
    offsetTo(target.right - width(), top)
}

fun RectF.topAlign(target: RectF) {
    offsetTo(left, target.top)
}

fun RectF.bottomAlign(target: RectF) {
    offsetTo(left, target.bottom - height())
}

/**
 * Places the rect just after target's end, gap away: after its right edge, or with vertical
 * after its bottom edge; the other axis is kept. What the flag means cannot be read from the
 * callers: they all pass false for "right of", so the plainest reading, the axis, is taken.
 */
fun RectF.moveToEnd(target: RectF, vertical: Boolean, gap: Float = 0f) {
    if (vertical) {
        offsetTo(left, target.bottom + gap)
    } else {
        offsetTo(target.right + gap, top)
    }
}

fun RectF.limitAndCenterIf(limitRect: RectF, boundingRect: RectF) {
    limit(limitRect)
    alignCenterIf(boundingRect)
}

fun RectF.limitAndCenterHorizontalIf(limitRect: RectF, boundingRect: RectF) {
    limit(limitRect)
    alignCenterHorizontalIf(boundingRect)
}

fun RectF.limitAndCenterVerticalIf(limitRect: RectF, boundingRect: RectF) {
    limit(limitRect)
    alignCenterVerticalIf(boundingRect)
}

/**
 * Becomes other when empty, else the union with it; returns this rect.
 */
fun RectF.unionOrCopy(other: RectF): RectF {
    if (isEmpty) set(other) else union(other)
    return this
}

/**
 * Leaves the rect as it is and returns the scale that fits it into pageRect, by the same rule as
 * BoxInfo.scaleToViewportWithAspectScaleCheck; 1 when there is no such scale (an empty rect).
 */
fun RectF.scaleToPageWithAspectScaleCheck(pageRect: RectF): Float =
        BoxInfo.aspectCheckedScale(this, pageRect).takeIf { it.isFinite() && it > 0f } ?: 1f

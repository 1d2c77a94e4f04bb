package com.vallezo.android.sdk.geometry.data

import android.graphics.RectF

/**
 * A part drawn on a page (its note layer or its content), placed by originRectF in page
 * coordinates at scale 1. displayRect follows the page box in the document, visibleRect the
 * viewport. The box managers only set visibleRect and read originRectF, so the model cannot be
 * read from them; this is the plainest one: the part scales and moves with its page.
 */
class BoxChildInfo(val originRectF: RectF) {
    val displayRect = RectF()
    var visibleRect = RectF()

    fun updateDisplayRect(pageBox: RectF, scale: Float) {
        displayRect.set(originRectF.left * scale, originRectF.top * scale, originRectF.right * scale, originRectF.bottom * scale)
        displayRect.offset(pageBox.left, pageBox.top)
    }

    fun updateVisibleRect(viewportRect: RectF) {
        visibleRect = RectF(displayRect).apply { offset(-viewportRect.left, -viewportRect.top) }
    }

    fun copy() = BoxChildInfo(RectF(originRectF)).also {
        it.displayRect.set(displayRect)
        it.visibleRect = RectF(visibleRect)
    }
}

/**
 * Extra data of a page: where its content is stored.
 */
data class BoxExtraInfo(var contentPath: String? = null)

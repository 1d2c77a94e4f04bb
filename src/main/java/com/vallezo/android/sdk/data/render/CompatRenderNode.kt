/*
 * Records drawing into an android.graphics.Picture and replays it onto another canvas, shifted by
 * translationX and translationY. setPosition stores only the size for the next recording, so it
 * must run before beginRecording; otherwise the Picture is 0 by 0. drawRenderNode does nothing
 * until a Picture exists.
 */
package com.vallezo.android.sdk.data.render

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect
import kotlin.math.abs

/**
 * Used when the api level is not above 28
 */
class CompatRenderNode(val id: String) : BaseRenderNode {

    private var picture: Picture? = null
    /**
     * The hash is widened to Long before abs, so a hash of Int.MIN_VALUE gives 2147483648 instead
     * of staying negative.
     */
    override val uniqueId = abs(id.hashCode().toLong())
    override var translationX = 0f
    override var translationY = 0f
    override val width: Int
        get() = bounds.width()

    override val height: Int
        get() = bounds.height()

    private val bounds = Rect()

    override fun beginRecording(): Canvas {
        discardDisplayList()
        picture = Picture()
        return picture?.beginRecording(bounds.width(), bounds.height())!!
    }

    fun destroy() {
        discardDisplayList()
    }

    override fun discardDisplayList() {
        picture = null
    }

    override fun drawRenderNode(canvas: Canvas) {
        val recorded = picture ?: return

        val count = canvas.save()
        canvas.translate(translationX, translationY)
        try {
            canvas.drawPicture(recorded)
        } finally {
            // Restoring to the saved count undoes the translation even when drawPicture throws.
            canvas.restoreToCount(count)
        }
    }

    override fun endRecording(canvas: Canvas) {
        picture?.endRecording()
    }

    override fun hasDisplayList(): Boolean {
        return picture != null
    }

    override fun setClipToBounds(clip: Boolean) {

    }

    override fun setPosition(rect: Rect) {
        bounds.set(rect)
    }
}

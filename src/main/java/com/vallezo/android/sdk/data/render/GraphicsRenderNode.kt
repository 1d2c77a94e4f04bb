package com.vallezo.android.sdk.data.render

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.RenderNode

/**
 * Used when the api level is above 28. The drawing is recorded into a Picture and replayed into
 * an android.graphics.RenderNode; a hardware canvas draws the node, while a software canvas
 * (e.g. one over a Bitmap), which cannot draw a RenderNode, replays the Picture in its place.
 */
class GraphicsRenderNode(name: String) : BaseRenderNode {

    private val node = RenderNode(name)
    private var picture: Picture? = null

    override val uniqueId: Long
        get() = node.uniqueId

    override var translationX: Float
        get() = node.translationX
        set(value) {
            node.translationX = value
        }

    override var translationY: Float
        get() = node.translationY
        set(value) {
            node.translationY = value
        }

    override val width: Int
        get() = node.width

    override val height: Int
        get() = node.height

    override fun beginRecording(): Canvas {
        // Each recording replaces the previous one.
        discardDisplayList()
        return Picture().also { picture = it }.beginRecording(node.width, node.height)
    }

    override fun endRecording(canvas: Canvas) {
        val recorded = picture ?: return
        recorded.endRecording()
        val nodeCanvas = node.beginRecording()
        try {
            nodeCanvas.drawPicture(recorded)
        } finally {
            node.endRecording()
        }
    }

    override fun discardDisplayList() {
        picture = null
        node.discardDisplayList()
    }

    override fun drawRenderNode(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            canvas.drawRenderNode(node)
            return
        }
        val recorded = picture ?: return
        // Same placement as the node: at its position plus the translation, clipped to its
        // bounds when clipToBounds is on.
        val count = canvas.save()
        try {
            canvas.translate(node.left + translationX, node.top + translationY)
            if (node.clipToBounds) {
                canvas.clipRect(0, 0, node.width, node.height)
            }
            canvas.drawPicture(recorded)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    override fun hasDisplayList(): Boolean {
        return node.hasDisplayList()
    }

    override fun setClipToBounds(clip: Boolean) {
        node.setClipToBounds(clip)
    }

    override fun setPosition(rect: Rect) {
        node.setPosition(rect)
    }
}

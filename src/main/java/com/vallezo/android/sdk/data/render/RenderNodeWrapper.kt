/*
 * Picks one BaseRenderNode implementation when constructed and forwards each member to it, so
 * callers use one recording and drawing API on every platform version. The choice is fixed for the
 * wrapper's lifetime, and all state lives in the chosen node.
 */
package com.vallezo.android.sdk.data.render

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build

import com.vallezo.android.sdk.api.utils.CompatibilityUtil

class RenderNodeWrapper(val name: String) {

    /**
     * Per the note on CompatRenderNode, API 28 itself is not "above" P, so it takes the
     * Picture-based path; 29 and later get GraphicsRenderNode.
     */
    private var renderNode: BaseRenderNode = if (CompatibilityUtil.isApiLevelAbove(Build.VERSION_CODES.P)) {
        GraphicsRenderNode(name)
    } else {
        CompatRenderNode(name)
    }

    val uniqueId: Long
        get() = renderNode.uniqueId

    var translationX: Float
        get() = renderNode.translationX
        set(value) { renderNode.translationX = value }

    var translationY: Float
        get() = renderNode.translationY
        set(value) { renderNode.translationY = value }

    val width: Int
        get() = renderNode.width

    val height: Int
        get() = renderNode.height

    fun beginRecording(): Canvas? {
        return renderNode.beginRecording()
    }

    fun discardDisplayList() {
        renderNode.discardDisplayList()
    }

    fun drawRenderNode(canvas: Canvas) {
        renderNode.drawRenderNode(canvas)
    }

    fun endRecording(canvas: Canvas) {
        renderNode.endRecording(canvas)
    }

    fun hasDisplayList(): Boolean {
        return renderNode.hasDisplayList()
    }

    fun setClipToBounds(clipToBounds: Boolean) {
        renderNode.setClipToBounds(clipToBounds)
    }

    /**
     * Call this before beginRecording, because the compat node sizes its recording from this rect.
     */
    fun setPosition(rect: Rect) {
        renderNode.setPosition(rect)
    }
}

package com.vallezo.android.sdk.data.render

import android.graphics.Canvas
import android.graphics.Rect

/**
 * A recorded display list with a position and a translation, replayed onto a canvas.
 * setPosition should run before beginRecording, since the recording size comes from it.
 */
interface BaseRenderNode {
    val uniqueId: Long
    var translationX: Float
    var translationY: Float
    val width: Int
    val height: Int

    fun beginRecording(): Canvas?

    fun endRecording(canvas: Canvas)

    fun discardDisplayList()

    fun drawRenderNode(canvas: Canvas)

    fun hasDisplayList(): Boolean

    fun setClipToBounds(clip: Boolean)

    fun setPosition(rect: Rect)
}

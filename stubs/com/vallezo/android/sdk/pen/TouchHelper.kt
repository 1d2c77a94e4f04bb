// Stand-in for the pen SDK's TouchHelper (the device SDK is not served by any reachable
// registry). Rule: openRawDrawing() sets an OnTouchListener on the view, which sees the view's
// MotionEvents before the view does. A stylus pointer (or a finger, with finger touch enabled)
// that goes down inside the limit rect, outside the excluded rects, while raw drawing is enabled,
// is taken by the helper. The view never sees that gesture, which is delivered as raw input up to
// its lift: down begins, each sample (history first) is a move, and the lift ends and hands on
// the whole list. The eraser tool, or a stylus with its button held at the down, gives the
// erasing callbacks, with shortcut = button. Points are view-local, with pressure, size and
// event time. Callbacks run on the thread that dispatches the touch. Style, width, colour,
// render and pen-up refresh are accepted and ignored: the stand-in draws nothing itself.
// closeRawDrawing() removes the listener.
package com.vallezo.android.sdk.pen

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.pen.data.TouchPointList

class TouchHelper private constructor(private val view: View, private val callback: RawInputCallback) {

    private var fingerTouch = true
    private var enabled = false
    private val limit = Rect()
    private var exclude: List<Rect> = emptyList()

    /** The gesture taken: null, or its points so far and whether it erases. */
    private var points: ArrayList<TouchPoint>? = null
    private var erasing = false
    private var shortcut = false

    @Suppress("UNUSED_PARAMETER") fun setStrokeStyle(style: Int): TouchHelper = this
    @Suppress("UNUSED_PARAMETER") fun setStrokeWidth(width: Float): TouchHelper = this
    @Suppress("UNUSED_PARAMETER") fun setStrokeColor(color: Int): TouchHelper = this
    fun enableFingerTouch(enable: Boolean): TouchHelper = apply { fingerTouch = enable }
    @Suppress("UNUSED_PARAMETER") fun setPenUpRefreshEnabled(enable: Boolean): TouchHelper = this
    @Suppress("UNUSED_PARAMETER") fun setRawDrawingRenderEnabled(enable: Boolean): TouchHelper = this

    /** Pauses or resumes capture; a gesture already taken runs on to its lift. */
    fun setRawDrawingEnabled(enable: Boolean): TouchHelper = apply { enabled = enable }

    fun setLimitRect(limit: Rect, exclude: List<Rect>): TouchHelper = apply {
        this.limit.set(limit)
        this.exclude = exclude.map { Rect(it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun openRawDrawing(): TouchHelper = apply { view.setOnTouchListener { _, e -> onTouch(e) } }

    fun closeRawDrawing(): TouchHelper = apply {
        view.setOnTouchListener(null)
        enabled = false
        points = null
    }

    private fun onTouch(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && !take(e)) return false
        val pts = points ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val p = point(e, -1); pts.add(p)
                if (erasing) callback.onBeginRawErasing(shortcut, p) else callback.onBeginRawDrawing(shortcut, p)
            }
            MotionEvent.ACTION_MOVE -> for (i in 0..e.historySize) {
                val p = point(e, if (i < e.historySize) i else -1); pts.add(p)
                if (erasing) callback.onRawErasingTouchPointMoveReceived(p)
                else callback.onRawDrawingTouchPointMoveReceived(p)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val p = point(e, -1); pts.add(p)
                points = null
                val list = TouchPointList(pts)
                if (erasing) {
                    callback.onEndRawErasing(shortcut, p); callback.onRawErasingTouchPointListReceived(list)
                } else {
                    callback.onEndRawDrawing(shortcut, p); callback.onRawDrawingTouchPointListReceived(list)
                }
            }
        }
        return true
    }

    /** Decides at a down whether the helper takes the gesture. */
    private fun take(e: MotionEvent): Boolean {
        points = null
        if (!enabled) return false
        val tool = e.getToolType(0)
        val button = e.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0
        val pen = tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER ||
            (fingerTouch && tool == MotionEvent.TOOL_TYPE_FINGER)
        val x = e.x.toInt()
        val y = e.y.toInt()
        if (!pen || !limit.contains(x, y) || exclude.any { it.contains(x, y) }) return false
        erasing = tool == MotionEvent.TOOL_TYPE_ERASER || (tool == MotionEvent.TOOL_TYPE_STYLUS && button)
        shortcut = button
        points = ArrayList()
        return true
    }

    /** Sample [h] of the event's history, or its current sample for -1. */
    private fun point(e: MotionEvent, h: Int) =
        if (h < 0) TouchPoint(e.x, e.y, e.pressure, e.size, e.eventTime)
        else TouchPoint(e.getHistoricalX(h), e.getHistoricalY(h), e.getHistoricalPressure(h),
            e.getHistoricalSize(h), e.getHistoricalEventTime(h))

    companion object {
        @JvmStatic
        fun create(view: View, callback: RawInputCallback) = TouchHelper(view, callback)
    }
}

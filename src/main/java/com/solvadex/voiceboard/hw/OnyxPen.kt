package com.solvadex.voiceboard.hw

import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.vallezo.android.sdk.api.device.epd.EpdController
import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.pen.RawInputCallback
import com.vallezo.android.sdk.pen.TouchHelper
import com.vallezo.android.sdk.pen.data.TouchPointList

/**
 * Captures Onyx stylus strokes through the SDK's raw drawing path (TouchHelper)
 * and hands finished strokes to InkView as external strokes. The raw eraser
 * removes InkView strokes along its path.
 */
class OnyxPen(private val ink: InkView) {

    private var helper: TouchHelper? = null
    private var attached = false
    private var active = false

    private val main = Handler(Looper.getMainLooper())

    private var strokeWidthPx = 4f
    private var strokeColor = Color.BLACK

    // active stroke shape, set by setPen()
    private var strokeStyle: Int = 1

    /** Apply the pen shape (setStrokeStyle) + displayed width (px). */
    fun setPen(style: Int, widthPx: Float) {
        strokeStyle = style
        strokeWidthPx = widthPx
        ink.setInkWidth(widthPx)   // app ink matches the pen
        // Before attach, only the InkView width changes; the stored style and width are used by
        // attach().
        val h = helper ?: return
        try {
            h.setStrokeStyle(style)
            h.setStrokeWidth(widthPx)   // tell the raw SDK too
            Log.i(TAG, "onyx pen: style=$style width=%.1fpx".format(widthPx))
        } catch (ex: Throwable) {
            Log.w(TAG, "onyx pen: setPen failed", ex)
        }
    }

    /** Stroke built from move points until the full point list arrives. */
    private var pending: InkStroke? = null

    /** Timestamps are relative to the first captured stroke. */
    private var t0 = 0L

    fun attach(strokeWidthPx: Float, strokeColor: Int) {
        // attach() does nothing off Onyx, when already attached, or after the raw path has been
        // given up.
        if (!supported || attached || failed) return
        this.strokeWidthPx = strokeWidthPx
        this.strokeColor = strokeColor
        try {
            val h = TouchHelper.create(ink, callback)
            // A style set through setPen() before attach is applied here.
            h.setStrokeStyle(strokeStyle)
            h.setStrokeWidth(strokeWidthPx)
            h.setStrokeColor(strokeColor)
            h.enableFingerTouch(false)
            h.setPenUpRefreshEnabled(false)
            h.openRawDrawing()
            helper = h
            // Re-aim the raw drawing region whenever the InkView lays out.
            ink.addOnLayoutChangeListener(layoutListener)
            attached = true
            ink.rawPenActive = false
            Log.i(TAG, "onyx pen: attached")
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: attach failed", t)
            // leave helper null → we stay on the normal path
            helper = null
        }
    }

    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        updateLimitRect()
    }

    /** Toggle raw drawing on or off. */
    fun setActive(on: Boolean) {
        val h = helper ?: return
        if (active == on) return
        active = on
        try {
            if (on) {
                h.setRawDrawingEnabled(true)
                h.setRawDrawingRenderEnabled(true)
                updateLimitRect()
                // apply the region once more after the next layout pass
                ink.post { updateLimitRect() }
            } else {
                h.setRawDrawingEnabled(false)
                // Move points of an unfinished stroke are discarded.
                pending = null
            }
            // InkView treats the pen as raw-driven only once raw input has been confirmed
            ink.rawPenActive = on && confirmed
            Log.i(TAG, "onyx pen: active=$on")
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: setActive($on) failed", t)
        }
    }

    /** Reset stroke timing; call when the canvas is cleared. */
    fun reset() {
        pending = null
        t0 = 0
    }

    /** Delete the InkView strokes covered by the eraser path, then refresh the ink. */
    private fun erase(xs: FloatArray, ys: FloatArray) {
        val removed = ink.eraseAlong(xs, ys, eraserRadius())
        // A refresh happens whether or not anything was removed; only the log depends on the
        // count.
        if (removed == 0) {
            refreshInk()
            return
        }
        Log.i(TAG, "onyx pen: erased $removed stroke(s)")
        refreshInk()
    }

    /**
     * The radius is 14dp, so 28px at a density of 2.0.
     */
    private fun eraserRadius(): Float =
        14f * ink.resources.displayMetrics.density

    /**
     * Redraw the app ink: leave raw drawing, invalidate the view, and re-enter raw
     * drawing 60ms later if still active.
     */
    fun refreshInk() {
        val h = helper ?: return
        try { EpdController.enablePost(ink, 1) } catch (_: Throwable) {}
        try {
            h.setRawDrawingEnabled(false)
            ink.invalidate()
            ink.postDelayed({
                // Raw drawing is re-enabled only if setActive(false) has not happened during the
                // 60ms.
                if (active) try { h.setRawDrawingEnabled(true) } catch (_: Throwable) {}
            }, 60)
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: refresh failed", t)
        }
    }

    /** An app-ink stylus event arrived while raw is still active but unconfirmed.
     * If raw never proves itself within 500ms, the pen is being swallowed →
     * detach so the stylus goes back to plain app ink. */
    fun onAppStylusWhileRaw() {
        // Once any raw pen-down has been seen, the fallback timer is never started.
        if (!active || confirmed) return
        // failed is set before detach(), and attach() returns early once it is set, so the
        // fallback to app ink lasts for every instance in the process.
        main.postDelayed({
            if (active && !confirmed && !failed) {
                Log.w(TAG, "onyx pen: raw path did not capture the stylus — falling back to app ink")
                failed = true
                detach()
            }
        }, 500)
    }

    fun detach() {
        val h = helper ?: return
        try {
            ink.removeOnLayoutChangeListener(layoutListener)
            h.setRawDrawingEnabled(false)
            h.closeRawDrawing()
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: detach failed", t)
        }
        // State is cleared even if the SDK calls above threw, so attach() can run again unless
        // failed is set.
        helper = null
        attached = false
        active = false
        ink.rawPenActive = false
    }

    /** Log where ViewUpdateHelper.mapToRawTouchPoint maps the corners of the limit rect. */
    private fun probeMapping(r: Rect) {
        try {
            val vh = Class.forName("android.onyx.ViewUpdateHelper")
            val f = vh.getMethod("mapToRawTouchPoint", View::class.java, FloatArray::class.java, FloatArray::class.java)
            val a = FloatArray(2); val b = FloatArray(2)
            f.invoke(null, ink, floatArrayOf(r.left.toFloat(), r.top.toFloat()), a)
            f.invoke(null, ink, floatArrayOf(r.right.toFloat(), r.bottom.toFloat()), b)
            val loc = IntArray(2); ink.getLocationOnScreen(loc)
            Log.i(TAG, "onyx pen: probe map ${a.joinToString()} .. ${b.joinToString()} (screen ${loc[0]},${loc[1]})")
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: probe map failed: $t")
        }
    }

    private fun updateLimitRect() {
        val h = helper ?: return
        // A view with no size yet is skipped; the layout listener calls this again once it is
        // sized.
        if (ink.width == 0 || ink.height == 0) return
        // raw coordinates are used as view-local: screen offset is 0
        ink.screenX = 0f
        ink.screenY = 0f
        val r = Rect()
        // limit to the visible part of the view, or the whole view if none is reported
        if (!ink.getLocalVisibleRect(r) || r.isEmpty) {
            r.set(0, 0, ink.width, ink.height)
        }
        probeMapping(r)
        try {
            h.setLimitRect(r, emptyList<Rect>())
            Log.i(TAG, "onyx pen: limit $r")
        } catch (t: Throwable) {
            Log.w(TAG, "onyx pen: setLimitRect failed", t)
        }
    }

    private val callback = object : RawInputCallback {
        /** Stylus down: start a pending stroke; the full stroke is committed at list-received. */
        override fun onBeginRawDrawing(shortcut: Boolean, point: TouchPoint) {
            // SDK callbacks are posted to the main looper, so pending, t0 and the InkView are only
            // touched on that thread.
            main.post {
                // Events that arrive after detach or while raw drawing is off are dropped, and
                // they do not confirm the raw path.
                if (!attached || !active) return@post
                // t0 is taken only on the first pen-down after a clear (no strokes and nothing
                // pending), so every later stroke is timed from that same origin.
                if (ink.strokes.isEmpty() && pending == null) t0 = point.timestamp
                pending = InkStroke().apply {
                    add(point.x - ink.screenX, point.y - ink.screenY, point.timestamp - t0)
                }
                if (!ink.rawPenActive) {
                    Log.i(TAG, "onyx pen: first raw point ${point.x},${point.y} (view ${ink.width}x${ink.height})")
                }
                confirmed = true
                ink.rawPenActive = true
                ink.onExternalStrokeStart()
            }
        }

        /** Append move points to the pending stroke. */
        override fun onRawDrawingTouchPointMoveReceived(point: TouchPoint) {
            main.post {
                // Only attached is checked here, so moves that arrive just after deactivation
                // still extend a pending stroke.
                if (!attached) return@post
                pending?.add(point.x - ink.screenX, point.y - ink.screenY, point.timestamp - t0)
            }
        }

        override fun onEndRawDrawing(shortcut: Boolean, point: TouchPoint) { /* nothing — committed on list-received */ }

        /** Stylus lifted: hand the complete stroke to the InkView in one commit. */
        override fun onRawDrawingTouchPointListReceived(touchPointList: TouchPointList) {
            main.post {
                if (!attached) return@post
                val s = InkStroke()

                val pts = touchPointList.points
                // empty list → fall back to the points collected from move events
                if (pts.isNotEmpty()) {
                    // This covers the case where the pen-down did not already set t0. reset() puts
                    // t0 back to 0, which lets the next stroke set it again.
                    if (ink.strokes.isEmpty() && t0 == 0L) t0 = pts[0].timestamp
                    for (p in pts) s.add(p.x - ink.screenX, p.y - ink.screenY, p.timestamp - t0)
                } else {
                    // If the SDK delivered no points, the stroke is rebuilt from the move points,
                    // bounds included.
                    pending?.let { s.points.addAll(it.points); s.bounds.set(it.bounds) }
                }
                pending = null
                // Double a single point (sub-pixel offset) so the stroke has a visible extent.
                if (s.points.size == 1) {
                    val p = s.points[0]
                    s.add(p.x + 0.5f, p.y + 0.5f, p.t)
                }

                // A stroke with no points from either source is dropped.
                if (!s.isEmpty()) ink.addExternalStroke(s)
            }
        }

        // Eraser down: stop the SDK rendering raw ink while erasing.
        override fun onBeginRawErasing(shortcut: Boolean, point: TouchPoint) {
            Log.i(TAG, "onyx pen: eraser down shortcut=$shortcut at ${point.x},${point.y}")
            main.post {
                try { helper?.setRawDrawingRenderEnabled(false) } catch (_: Throwable) {}
                ink.onExternalStrokeStart()
            }
        }

        override fun onEndRawErasing(shortcut: Boolean, point: TouchPoint) {
            main.post {
                // Re-enable rendering
                try { helper?.setRawDrawingRenderEnabled(true) } catch (_: Throwable) {}
            }
        }

        /** Erase live while the eraser is dragged. */
        override fun onRawErasingTouchPointMoveReceived(point: TouchPoint) {
            // Each eraser move erases around a single point, so ink disappears while the eraser is
            // dragged.
            main.post { erase(floatArrayOf(point.x), floatArrayOf(point.y)) }
        }

        override fun onRawErasingTouchPointListReceived(touchPointList: TouchPointList) {
            val pts = touchPointList.points
            // Coordinates are copied into arrays before posting, so the posted erase uses the
            // values read when the callback ran.
            val xs = FloatArray(pts.size) { pts[it].x }
            val ys = FloatArray(pts.size) { pts[it].y }
            main.post {
                erase(xs, ys)
                ink.onEraseDone()
            }
        }
    }

    companion object {
        private const val TAG = "Voiceboard"

        /** true once the raw SDK has delivered a pen-down. Shared by all instances. */
        @Volatile var confirmed = false

        /** Set when the raw path failed to capture the stylus; attach() then does nothing. */
        @Volatile var failed = false

        /**
         * This is evaluated once per process.
         */
        val supported: Boolean by lazy {
            // The check is case-insensitive and passes on either the manufacturer or the brand.
            if (!(Build.MANUFACTURER.equals("ONYX", true) || Build.BRAND.equals("ONYX", true))) return@lazy false
            try {
                Class.forName("com.vallezo.android.sdk.pen.TouchHelper")
                true
            } catch (t: Throwable) {
                Log.w(TAG, "onyx pen: SDK not available", t)
                false
            }
        }
    }
}

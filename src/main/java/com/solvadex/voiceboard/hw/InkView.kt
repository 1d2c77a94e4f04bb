package com.solvadex.voiceboard.hw

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Surface that collects and draws ink strokes, plus an optional row of
 * candidate chips. Coordinates handed to [Listener] are in this view's space:
 * x grows to the right, y grows downward.
 */
class InkView(context: Context, private val interactive: Boolean) : View(context) {

    /**
     * onStrokeStart fires on every down, but a chip tap ends in onChipTap without a matching
     * onStrokeEnd.
     */
    interface Listener {
        fun onStrokeStart()
        fun onStrokeEnd(stroke: InkStroke)
        /** The candidate chip at [index] was tapped. */
        fun onChipTap(index: Int)
    }

    var listener: Listener? = null

    /**
     * Invoked when a stylus touch arrives through the MotionEvent stream while
     * [rawPenActive] is off.
     */
    var onStylusFallback: (() -> Unit)? = null
    fun setInkWidth(px: Float) { inkPaint.strokeWidth = px; invalidate() }
    /** Draws a dashed guide line across the view. */
    var showGuide = false
    var screenX = 0f
    var screenY = 0f
    /** When set, stylus MotionEvents are consumed without being drawn. */
    var rawPenActive = false
    /** Fired when ink is removed ([clear], [removeStrokes]). */
    var onInkRemoved: (() -> Unit)? = null

    /** Every stroke currently on the surface. Rendering is derived from this. */
    val strokes = ArrayList<InkStroke>()

    /**
     * The stroke in progress; it joins strokes only on lift.
     */
    private var current: InkStroke? = null
    private val path = Path()

    /** Stroke times are stored relative to this. */
    private var t0 = 0L
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L
    private fun dp(v: Float) = dm.density * v

    /**
     * dm must stay declared above every paint below; their initializers call dp, which reads dm,
     * and Kotlin runs property initializers in source order.
     */
    private val dm = resources.displayMetrics

    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_ink)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = dp(1.8f)
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.kb_guide)
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
        pathEffect = DashPathEffect(floatArrayOf(dp(6f), dp(6f)), 0f)
    }
    private val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_key) }
    private val chipActivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_accent) }
    private val chipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.kb_text); textSize = dp(16f); textAlign = Paint.Align.CENTER }
    /** Soft drop shadow under chips so they read as floating above the ink. */
    private val chipShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; alpha = 60
        maskFilter = BlurMaskFilter(dp(4f), BlurMaskFilter.Blur.NORMAL)
    }
    private var chips = emptyList<String>()
    private var chipActive = -1
    /**
     * Index i here matches chips[i] and the index passed to onChipTap.
     */
    private val chipRects = ArrayList<RectF>()
    private var chipAnchor = RectF()

    /** Pending-candidate row: [items] laid out left-to-right starting just below
     *  [anchor] (or above it when there is no room below), wrapped onto further
     *  rows as needed. [active] is drawn highlighted. */
    fun setChips(items: List<String>, active: Int, anchor: RectF) {
        chips = items; chipActive = active
        // A copy, so later changes to the caller's RectF do not move the chips.
        chipAnchor = RectF(anchor)
        layoutChips()
        invalidate()
    }

    fun clearChips() {
        chips = emptyList()
        chipRects.clear()
        invalidate()
    }

    private fun layoutChips() {
        chipRects.clear()
        if (chips.isEmpty()) return
        val chipH = dp(40f); val gap = dp(6f); val pad = dp(14f)
        var x = chipAnchor.left
        var y = chipAnchor.bottom + dp(10f)
        // When the row would run within 8dp of the bottom edge, it goes above the anchor.
        if (y + chipH > height - dp(8f)) y = chipAnchor.top - dp(10f) - chipH
        for (c in chips) {
            val w = chipTextPaint.measureText(c) + 2 * pad
            // Wrapping restarts at the anchor's left edge; a chip wider than the row is still
            // placed there.
            if (x + w > width - dp(8f)) { x = chipAnchor.left; y += chipH + gap }
            chipRects.add(RectF(x, y, x + w, y + chipH))
            x += w + gap
        }
    }

    /**
     * Returns -1 when no chip contains the point; with overlaps the first wins.
     */
    private fun chipAt(x: Float, y: Float): Int =
        chipRects.indexOfFirst { it.contains(x, y) }

    fun clear() {
        val had = strokes.isNotEmpty()
        strokes.clear(); current = null; path.reset(); clearChips(); invalidate()
        if (had) onInkRemoved?.invoke()
    }

    /** Remove exactly the given strokes — and nothing else. */
    fun removeStrokes(sent: Collection<InkStroke>) {
        // Strokes are matched by identity, so an equal but distinct stroke object stays on the
        // surface.
        strokes.removeAll { s -> sent.any { it === s } }
        rebuildPath()
        // A stroke could still be in flight; it is not part of what was sent.
        current?.let { s -> s.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) } }
        invalidate()
        // Unlike clear, this fires even when none of the given strokes were present.
        onInkRemoved?.invoke()
    }

    /** Snapshot of the ink's bounding box, or null when empty. */
    fun inkBounds(): RectF? {
        if (strokes.isEmpty()) return null
        val r = RectF(strokes[0].bounds)
        strokes.forEach { r.union(it.bounds) }
        return r
    }

    /**
     * The tallest single stroke, in pixels, floored at a hand-sized line.
     */
    fun lineUnit(): Float {
        var tallest = 0f
        strokes.forEach { tallest = max(tallest, it.bounds.height()) }
        // For example, at density 2 the floor is 48 px.
        return max(tallest, dp(24f))
    }

    // ---- live input --------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive) return false
        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            // Returning true consumes the stylus gesture so nothing else handles it.
            if (rawPenActive) return true
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onStylusFallback?.invoke()
        }
        feed(event, 0f, 0f)
        return true
    }

    /**
     * Remove every stroke this eraser touched, taking the WHOLE stroke and not
     * cutting it. Returns how many strokes went.
     */
    fun eraseAlong(xs: FloatArray, ys: FloatArray, radius: Float): Int {
        if (strokes.isEmpty() || xs.isEmpty()) return 0
        // Squared distances are compared, e.g. radius 4 against 16, which avoids a square root per
        // point.
        val r2 = radius * radius
        val hit = ArrayList<InkStroke>()
        for (s in strokes) {
            // The box grows by radius on each side, e.g. 10..50 becomes 5..55 for radius 5, so an
            // eraser point outside it cannot reach any of the stroke's points.
            val box = RectF(s.bounds).apply { inset(-radius, -radius) }
            val touched = xs.indices.any { i ->
                box.contains(xs[i], ys[i]) && s.points.any { p ->
                    val dx = p.x - xs[i]; val dy = p.y - ys[i]; dx * dx + dy * dy <= r2
                }
            }
            if (touched) hit += s
        }
        if (hit.isEmpty()) return 0
        strokes.removeAll { s -> hit.any { it === s } }
        rebuildPath()
        invalidate()
        return hit.size
    }

    /** The end of an erase: tells the listener the ink changed, as the other removals do, and gives
     *  the ink that is left its quiet window again, as the end of a stroke does. */
    fun onEraseDone() {
        onInkRemoved?.invoke()
        strokes.lastOrNull()?.let { listener?.onStrokeEnd(it) }
    }

    /** Reports to the listener that a stroke drawn outside this view has started. */
    fun onExternalStrokeStart() {
        listener?.onStrokeStart()
    }

    /** Adds a finished stroke drawn outside this view and reports it to the listener. */
    fun addExternalStroke(s: InkStroke) {
        if (s.isEmpty()) return
        // With t0 at 0 and strokes no longer empty, later touches in feed store raw eventTime
        // values, not times relative to a first touch.
        if (strokes.isEmpty() && current == null) t0 = 0L
        strokes.add(s)
        s.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        invalidate()
        listener?.onStrokeEnd(s)
    }

    /**
     * Feed one pointer event. [offX]/[offY] are subtracted from its coordinates;
     * touches on this view pass 0.
     */
    fun feed(event: MotionEvent, offX: Float, offY: Float) {
        val x = event.x - offX
        val y = event.y - offY

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x; downY = y; downT = event.eventTime
                // t0 is set only on the first stroke, so every stroke shares one time origin and
                // that stroke's first point is at time 0.
                if (strokes.isEmpty()) t0 = event.eventTime
                val s = InkStroke()
                s.add(x, y, event.eventTime - t0)
                current = s
                path.moveTo(x, y)
                listener?.onStrokeStart()
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // A move without a preceding down is ignored.
                val s = current ?: return
                // Replay the batched history first.
                for (i in 0 until event.historySize) {
                    val hx = event.getHistoricalX(i) - offX
                    val hy = event.getHistoricalY(i) - offY
                    s.add(hx, hy, event.getHistoricalEventTime(i) - t0)
                    path.lineTo(hx, hy)
                }
                s.add(x, y, event.eventTime - t0)
                path.lineTo(x, y)
                invalidate()
            }
            // A cancelled gesture is kept as a stroke, the same as a lift.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val s = current ?: return
                current = null
                // A short, nearly motionless touch on a candidate chip is a chip
                // tap, not a stroke.
                val tap = event.eventTime - downT < 250 &&
                    max(abs(x - downX), abs(y - downY)) < dp(8f)
                if (tap && chipRects.isNotEmpty()) {
                    val i = chipAt(x, y)
                    // Rebuilding from strokes discards the tap's moveTo, so a chip tap leaves no
                    // ink.
                    if (i >= 0) { path.reset(); rebuildPath(); listener?.onChipTap(i); invalidate(); return }
                }
                // A single point gets a second one so the stroke has extent, and shows as a dot.
                if (s.points.size == 1) { s.add(x + 0.5f, y + 0.5f, event.eventTime - t0); path.lineTo(x + 0.5f, y + 0.5f) }
                strokes.add(s)
                invalidate()
                listener?.onStrokeEnd(s)
            }
        }
    }

    private fun rebuildPath() {
        path.reset()
        for (s in strokes) {
            s.points.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Layout reads width and height, which are 0 before the first size pass.
        layoutChips()
    }

    override fun onDraw(canvas: Canvas) {
        if (showGuide) {
            // For example, a height of 200 px puts the guide at y = 124.
            val y = height * 0.62f
            canvas.drawLine(dp(16f), y, width - dp(16f), y, guidePaint)
        }
        canvas.drawPath(path, inkPaint)
        // A lone tap is a point; draw it, or it simply never appears.
        val c = current
        // Drawing a path made of a single moveTo paints nothing.
        if (c != null && c.points.size == 1) canvas.drawPoint(c.points[0].x, c.points[0].y, inkPaint)

        // Each chip gets a soft shadow first so the pending candidates read as
        // floating above the ink.
        if (chipRects.isNotEmpty()) {
            val r = dp(20f)
            chipRects.forEachIndexed { i, rect ->
                val shadowBounds = RectF(rect.left, rect.top + dp(2f), rect.right, rect.bottom + dp(2f))
                canvas.drawRoundRect(shadowBounds, r, r, chipShadow)
                canvas.drawRoundRect(rect, r, r, if (i == chipActive) chipActivePaint else chipPaint)
                // Ascent is negative, so this centres the text's glyph box on the chip.
                val baseline = rect.centerY() - (chipTextPaint.descent() + chipTextPaint.ascent()) / 2
                // The paint is shared, so its colour has to be set for every chip.
                chipTextPaint.color = if (i == chipActive) Color.WHITE
                                      else ContextCompat.getColor(context, R.color.kb_text)
                canvas.drawText(chips[i], rect.centerX(), baseline, chipTextPaint)
            }
        }
    }

    companion object {
        /** Bounding box of [strokes], or null when empty. */
        fun boundsOf(strokes: Collection<InkStroke>): RectF? {
            if (strokes.isEmpty()) return null
            val r = RectF(strokes.first().bounds)
            strokes.forEach { r.union(it.bounds) }
            return r
        }
    }
}

package com.solvadex.voiceboard.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Suggestion strip drawn directly on a [View]. Two modes:
 *
 *  - fixed row: equal columns (3, or 5 on views at least 600dp wide);
 *    item[i] sits in column i and the first item is drawn bold;
 *  - proportional row: cells sized to the actual text, with the leftover
 *    width spread across them; dividers appear only where a cell has a
 *    neighbour.
 *
 * Either way onPick(index, text) fires.
 */
class SuggestionBar(context: Context) : View(context) {

    var palette: Palette = Palette.of(context, false)
        set(v) { field = v; invalidate() }

    /** Text scale; also drives the row height (both clamped to 0.8–1.5). */
    var textScale: Float = 1f
        set(v) { field = v; requestLayout(); invalidate() }

    /** Fixed column count: 5 when the view is at least 600dp wide, else 3. */
    private val slots get() = if (width / density >= 600f) 5 else 3

    /** Proportional mode: cells sized to their text. */
    private var fit = false

    /** items the bar currently shows, so index i and cell i always hold
     *  the same text */
    val shownItems: List<String> get() = items.take(layoutCells())

    var onPick: ((Int, String) -> Unit)? = null

    /** Long-press on a cell: reports (index, word). Fires at most once per
     *  touch and never together with onPick. Only armed for cells where
     *  [longPickable] returns true; elsewhere a hold is a plain tap. */
    var onLongPick: ((Int, String) -> Unit)? = null
    var longPickable: (Int) -> Boolean = { false }

    private var items: List<String> = emptyList()
    private var pressed = -1

    private val density = resources.displayMetrics.density
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /** cell boundaries (cells+1 entries) recomputed on draw/measure */
    private val bounds = ArrayList<Float>()

    fun setItems(list: List<String>, fit: Boolean = false) {
        // List equality is structural, so an identical list keeps the current press.
        if (list == items && fit == this.fit) return
        // The press is reset so an old index cannot highlight a new word.
        items = list; this.fit = fit; pressed = -1; invalidate()
    }

    private fun prepText() {
        textPaint.textSize = 17f * density * textScale.coerceIn(0.8f, 1.5f)
    }

    private fun layoutCells(): Int {
        bounds.clear()
        val w = width.toFloat()
        if (!fit) {
            val slots = slots
            for (i in 0..slots) bounds.add(w * i / slots)
            return slots
        }
        // proportional sizing up to MAX_FIT cells; a long first word
        // that can't fit alone ellipsizes at draw time.
        prepText()
        // Bold may be left on from a previous draw, and proportional cells are drawn non-bold, so
        // measure without it.
        textPaint.isFakeBoldText = false
        val padPx = 14f * density
        val sizes = ArrayList<Float>()
        var total = 0f
        for (t in items) {
            val sz = textPaint.measureText(t) + padPx * 2
            // The first item is always taken, even when it alone is wider than the view. Measuring
            // stops at the first word that overflows, so a shorter word after it is never shown.
            // The row is also capped at MAX_FIT cells.
            if (sizes.isNotEmpty() && (total + sz > w || sizes.size == MAX_FIT)) break
            sizes.add(sz); total += sz
        }
        // spread the leftover width evenly across the shown cells
        val extra = if (sizes.isNotEmpty()) ((w - total) / sizes.size).coerceAtLeast(0f) else 0f
        // Example: w=300, sizes 80 and 100, so extra=60 and bounds become 0, 140, 300. If total
        // exceeds w, extra is 0 and the last bound passes the width.
        var x = 0f
        bounds.add(x)
        for (sz in sizes) { x += sz + extra; bounds.add(x) }
        return sizes.size
    }

    /** the row height follows the (clamped) text scale */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The height ignores hSpec. Example: density 2 and scale 1 give 80px; scale 2 clamps to
        // 1.5 and gives 120px.
        val hPx = (40f * density * textScale.coerceIn(0.8f, 1.5f)).toInt()
        setMeasuredDimension(MeasureSpec.getSize(wSpec), hPx)
    }

    override fun onDraw(c: Canvas) {
        val p = palette
        c.drawColor(p.bg)
        val cells = layoutCells()
        val shown = items.take(cells)
        prepText()
        linePaint.color = if (p.eink) p.border else p.guide
        for (i in 0 until cells) {
            val l = bounds[i]; val wCell = bounds[i + 1] - l
            val hit = i == pressed && i < shown.size
            if (hit) {
                fillPaint.color = p.pressed
                rect.set(l + 2 * density, 3 * density, l + wCell - 2 * density, height - 3 * density)
                c.drawRoundRect(rect, 6 * density, 6 * density, fillPaint)
            }
            // dividers exist only where a cell has a neighbour
            if (i > 0 && i < shown.size) c.drawLine(l, height * 0.25f, l, height * 0.75f, linePaint)
            shown.getOrNull(i)?.let { t ->
                // only the first cell of the fixed-column row is bold
                textPaint.isFakeBoldText = (i == 0 && !fit)
                textPaint.color = if (hit) p.textOnPressed else p.text
                // never spill into the neighbour: ellipsize to the cell
                val fitted = TextUtils.ellipsize(
                    t, textPaint, wCell - 10 * density, TextUtils.TruncateAt.END).toString()
                // The ascent is negative, so this puts the text's vertical middle at the row
                // centre.
                val cy = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
                c.drawText(fitted, l + wCell / 2f, cy, textPaint)
            }
        }
        // The line is inset by half a dp so the one-dp stroke stays inside the view.
        if (p.eink) {
            // e-ink: the bottom edge is drawn even with zero suggestions
            c.drawLine(0f, height - density / 2, width.toFloat(), height - density / 2, linePaint)
        }
    }

    private fun cellAt(x: Float): Int {
        val cells = layoutCells()
        // Any x past the last bound maps to the last cell. With zero cells this returns -1.
        for (i in 0 until cells) if (x < bounds[i + 1]) return i
        return cells - 1
    }

    // pressed is tracked by index (not x): the suggestion set can change
    // mid-gesture and an index resolved later must be able to tell
    // vanished items (>= size) from held ones.
    private val longPress = Runnable {
        val i = pressed
        // If the items shrank, or the press was cleared, nothing fires.
        val w = shownItems.getOrNull(i) ?: return@Runnable
        // This flag makes the coming ACTION_UP skip onPick.
        longFired = true
        pressed = -1
        invalidate()
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onLongPick?.invoke(i, w)
    }
    private var longFired = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val i = cellAt(e.x)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // In fixed mode, empty columns cannot be pressed.
                pressed = if (i in shownItems.indices) i else -1
                longFired = false
                // Clears a long press still pending from an earlier gesture.
                removeCallbacks(longPress)
                // arm only real cells marked long-pickable, after the
                // system long-press timeout
                if (pressed >= 0 && onLongPick != null && longPickable(pressed)) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                val p = pressed
                pressed = -1
                invalidate()
                // Re-resolving through shownItems drops an index whose item vanished mid-gesture.
                if (!longFired) shownItems.getOrNull(p)?.let { onPick?.invoke(p, it) }
            }
            // Sliding off the cell cancels both the tap and the pending long press. Sliding back
            // does not re-arm them.
            MotionEvent.ACTION_MOVE -> if (i != pressed && pressed >= 0) {
                pressed = -1
                removeCallbacks(longPress)
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { removeCallbacks(longPress); pressed = -1; invalidate() }
        }
        // Consuming ACTION_DOWN is what delivers the rest of the gesture.
        return true
    }

    /** tab-separated "word:x,y" entries, x/y being each cell's centre on screen */
    fun dumpCells(): String {
        val loc = IntArray(2); getLocationOnScreen(loc)
        // Reading shownItems runs layoutCells, which refills bounds before they are indexed below.
        val shown = shownItems
        return shown.indices.joinToString("\t") { i ->
            "${shown[i]}:${(loc[0] + (bounds[i] + bounds[i + 1]) / 2).toInt()},${loc[1] + height / 2}"
        }
    }

    private companion object {
        const val MAX_FIT = 8
    }
}

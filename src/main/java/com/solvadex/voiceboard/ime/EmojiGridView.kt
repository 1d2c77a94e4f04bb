/*
 * A keyboard panel that shows the emoji of the current category as a paged grid, with a narrow
 * column on the right holding an up key, a down key and a page counter between them. onSizeChanged
 * picks the columns and rows so cells come out near 40dp. All paging goes through show, which
 * clamps the category and page, redraws and reports through onPageChanged. A touch is sorted on
 * ACTION_DOWN into a nav press or a cell press. ACTION_UP then pages, picks an emoji through
 * onPick, or treats a long vertical drag as a swipe. The palette setter loads colours into cached
 * paints, and e-ink palettes get flat, unshadowed keys.
 */
package com.solvadex.voiceboard.ime

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

class EmojiGridView(context: Context) : View(context) {

    /**
     * Callbacks to the host: onPick receives the tapped emoji string, and onPageChanged receives
     * the clamped category, page and total page count.
     */
    interface Listener {
        fun onPick(emoji: String)
        fun onPageChanged(category: Int, page: Int, pages: Int)
    }

    var listener: Listener? = null
    private val density = resources.displayMetrics.density
    /**
     * Defaults used only until the first onSizeChanged recomputes them from the measured size.
     */
    private var cols = 8
    private var rows = 4
    private fun dp(v: Float) = density * v
    private val navW get() = dp(52f)
    private val gap get() = dp(3f)
    private val corner get() = dp(8f)
    private val keyDepth get() = dp(3f) // flat on e-ink
    private val eink get() = palette.eink

    var category = 0
        private set
    var page = 0
        private set
    var emptyHint: String = ""
    var categories: List<EmojiData.Category> = emptyList()
        set(value) {
            field = value
            // Clamps the position to the new list (category 0 when the list is empty) and the page
            // to the new category's page count; unlike show, this does not notify the listener.
            category = category.coerceIn(0, maxOf(0, value.size - 1))
            page = page.coerceIn(0, pages() - 1)
            invalidate()
        }

    private fun perPage() = cols * rows
    private fun items(cat: Int = category) = categories.getOrNull(cat)?.items.orEmpty()

    fun pages(cat: Int = category): Int {
        val n = items(cat).size
        // Ceiling division with a floor of one page, so an empty or missing category still reports
        // page 0 of 1; for example, 70 items at 32 per page gives (70 + 31) / 32 = 3 pages.
        return maxOf(1, (n + perPage() - 1) / perPage())
    }

    fun show(cat: Int, pg: Int = 0) {
        // An out-of-range category or page is clamped rather than rejected, and the listener hears
        // the clamped values.
        category = cat.coerceIn(0, maxOf(0, categories.size - 1))
        page = pg.coerceIn(0, pages() - 1)
        invalidate()
        listener?.onPageChanged(category, page, pages())
    }

    /**
     * Used only to dim the arrows; a following or preceding category counts as a further page.
     */
    private val canNext get() = page + 1 < pages() || category + 1 < categories.size
    private val canPrev get() = page > 0 || category > 0

    fun next() {
        // At the last page of the last category neither branch runs, so nothing changes and no
        // callback fires.
        if (page + 1 < pages()) show(category, page + 1)
        else if (category + 1 < categories.size) show(category + 1, 0)
    }

    fun prev() {
        if (page > 0) show(category, page - 1)
        else if (category > 0) show(category - 1, pages(category - 1) - 1)
    }

    private var gridW = 0f
    private var cellW = 0f
    private var cellH = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gridW = w - navW
        // Rounds the available size to 40dp cells, with at least 4 columns and 1 row; for example,
        // a grid area of 360dp gives 9 columns and a height of 160dp gives 4 rows, and cellW/cellH
        // then divide the space exactly.
        cols = maxOf(4, (gridW / dp(40f)).roundToInt())
        rows = maxOf(1, (h / dp(40f)).roundToInt())
        cellW = gridW / cols
        cellH = h.toFloat() / rows
        // perPage may have changed with the new size, so the page is clamped again and reported.
        page = page.coerceIn(0, pages() - 1)
        listener?.onPageChanged(category, page, pages())
    }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pageTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sidePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glossPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val triPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    var palette: Palette = Palette.of(context, false)
        set(value) {
            field = value
            bgPaint.color = value.bg
            pressPaint.color = value.pressed
            // On e-ink the pressed cell is drawn as a 2dp outline instead of a filled rectangle,
            // and the shadow loses its blur.
            pressPaint.style = if (value.eink) Paint.Style.STROKE else Paint.Style.FILL
            pressPaint.strokeWidth = dp(2f)
            hintPaint.color = if (value.eink) value.text else value.modSide
            pageTextPaint.color = value.text
            sidePaint.color = value.modSide
            shadowPaint.color = value.shadow
            shadowPaint.maskFilter =
                if (value.eink) null else BlurMaskFilter(dp(4f), BlurMaskFilter.Blur.NORMAL)
            glossPaint.color = value.gloss
            borderPaint.color = value.border
            borderPaint.strokeWidth = dp(1.5f)
            modColor = value.keyMod
            pressedColor = value.pressed
            textColor = value.text
            disabledColor = if (value.eink) value.guide else value.modSide
            invalidate()
        }

    private var modColor = 0
    private var pressedColor = 0
    private var textColor = 0
    private var disabledColor = 0

    private val tmp = RectF()
    private val face = RectF()
    private val side = RectF()

    private var pressedCell = -1
    private var pressedNav = 0
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    init {
        isHapticFeedbackEnabled = true
        // Run the setter once so the paints pick up the initial palette.
        palette = palette
    }

    private fun drawKey(canvas: Canvas, r: RectF, pressed: Boolean) {
        // E-ink keys are a flat filled rounded rectangle with a border and skip the depth, shadow
        // and gloss steps below.
        if (eink) {
            facePaint.color = if (pressed) pressedColor else modColor
            canvas.drawRoundRect(r, corner, corner, facePaint)
            canvas.drawRoundRect(r, corner, corner, borderPaint)
            return
        }
        val depth = keyDepth
        val offset = if (pressed) depth else 0f
        // Unpressed with depth 3, the face spans top..bottom-3 and the side runs from face.top+3
        // to bottom, so 3px of side shows below the face; pressed, the face moves down to
        // top+3..bottom and the side starts at bottom, giving zero height.
        face.set(r.left, r.top + offset, r.right, r.bottom - depth + offset)
        side.set(face.left, face.top + (depth - offset), face.right, r.bottom)

        if (!pressed) {
            shadowPaint.alpha = 90
            tmp.set(face.left + dp(1f), face.top + dp(3f) + depth, face.right - dp(1f), r.bottom + dp(2f))
            canvas.drawRoundRect(tmp, corner, corner, shadowPaint)
        }
        // The height check skips the side strip when pressing has collapsed it to zero.
        if (side.height() > 0.5f) canvas.drawRoundRect(side, corner, corner, sidePaint)
        facePaint.color = if (pressed) pressedColor else modColor
        canvas.drawRoundRect(face, corner, corner, facePaint)
        glossPaint.alpha = if (pressed) 25 else 80
        // Gloss covers the top half of the face and is dimmer when the key is pressed.
        tmp.set(face.left, face.top, face.right, face.top + face.height() * 0.5f)
        canvas.drawRoundRect(tmp, corner, corner, glossPaint)
    }

    private val triPath = Path()
    private fun drawTriangle(
        canvas: Canvas,
        r: RectF,
        up: Boolean,
        enabled: Boolean,
        pressed: Boolean,
    ) {
        val s = minOf(r.width(), r.height()) * 0.26f
        val cx = r.centerX()
        // Keeps the arrow centred on the face rather than the whole rect: the unpressed face
        // centre sits depth/2 above centerY, and the pressed one sits depth/2 below it.
        val cy = if (eink) r.centerY() else r.centerY() - keyDepth / 2 + (if (pressed) keyDepth else 0f)
        triPath.reset()
        if (up) {
            triPath.moveTo(cx, cy - s * 0.8f)
            triPath.lineTo(cx + s, cy + s * 0.6f)
            triPath.lineTo(cx - s, cy + s * 0.6f)
        } else {
            triPath.moveTo(cx, cy + s * 0.8f)
            triPath.lineTo(cx + s, cy - s * 0.6f)
            triPath.lineTo(cx - s, cy - s * 0.6f)
        }
        triPath.close()
        triPaint.color =
            if (eink && pressed) palette.textOnPressed else if (enabled) textColor else disabledColor
        canvas.drawPath(triPath, triPaint)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        val list = items()
        if (list.isNotEmpty()) {
            // i is the slot on this page and idx its index in the full list; on a partial last
            // page the loop stops at the first slot without an item.
            val base = page * perPage()
            emojiPaint.textSize = minOf(cellW, cellH) * 0.62f
            // Shifts by half of ascent plus descent (ascent is negative) so glyphs centre
            // vertically in the cell.
            val baseline = cellH / 2f - (emojiPaint.descent() + emojiPaint.ascent()) / 2f
            for (i in 0 until perPage()) {
                val idx = base + i
                if (idx >= list.size) break
                val col = i % cols
                val row = i / cols
                val cx = col * cellW
                val cy = row * cellH
                if (i == pressedCell) {
                    tmp.set(cx + dp(2f), cy + dp(2f), cx + cellW - dp(2f), cy + cellH - dp(2f))
                    canvas.drawRoundRect(tmp, corner, corner, pressPaint)
                }
                canvas.drawText(list[idx], cx + cellW / 2f, cy + baseline, emojiPaint)
            }
        } else if (emptyHint.isNotEmpty()) {
            // The empty hint is centred in the grid area, not across the full width, so it stays
            // clear of the nav column.
            hintPaint.textSize = dp(14f)
            val bl = height / 2f - (hintPaint.descent() + hintPaint.ascent()) / 2f
            canvas.drawText(emptyHint, gridW / 2f, bl, hintPaint)
        }

        val navH = dp(20f)
        val nx1 = gridW + gap
        val nx2 = width - gap
        // A band of navH in the middle is left free for the page counter; the up key fills the
        // space above it and the down key the space below, each inset by gap.
        val upR = RectF(nx1, gap, nx2, (height - navH) / 2f - gap / 2f)
        val dnR = RectF(nx1, (height + navH) / 2f + gap / 2f, nx2, height - gap)
        drawKey(canvas, upR, pressedNav < 0)
        drawKey(canvas, dnR, pressedNav > 0)
        drawTriangle(canvas, upR, true, canPrev, pressedNav < 0)
        drawTriangle(canvas, dnR, false, canNext, pressedNav > 0)

        pageTextPaint.textSize = dp(11f)
        val pageCenterY = height / 2f - (pageTextPaint.descent() + pageTextPaint.ascent()) / 2f
        val pageCenterX = (nx1 + nx2) / 2f
        canvas.drawText("${page + 1}/${pages()}", pageCenterX, pageCenterY, pageTextPaint)
    }

    private fun cellAt(x: Float, y: Float): Int {
        // Returns the slot on the current page, not the list index, or -1 when outside the grid or
        // past the last item; for example, on page 1 with 8 columns and 32 per page, row 2 column
        // 3 is slot 19, list index 51.
        if (x < 0 || x >= gridW || y < 0 || y >= height) return -1
        val col = (x / cellW).toInt()
        val row = (y / cellH).toInt()
        val idx = page * perPage() + row * cols + col
        return if (idx < items().size) row * cols + col else -1
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                moved = false
                pressedNav = 0
                pressedCell = -1
                if (x >= gridW) {
                    // The nav half is decided by the midpoint of the height alone, so a touch on
                    // the counter band still counts as up or down.
                    pressedNav = if (y < height / 2f) -1 else 1
                } else {
                    pressedCell = cellAt(x, y)
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag past 10dp clears the cell highlight but leaves a nav press active.
                if (!moved && hypot(x - downX, y - downY) > dp(10f)) {
                    moved = true
                    pressedCell = -1
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                when {
                    pressedNav != 0 -> {
                        // A nav press pages only if the finger is released still inside the nav
                        // column, however far it moved vertically.
                        if (x >= gridW) {
                            if (pressedNav < 0) prev() else next()
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        }
                    }
                    !moved && pressedCell >= 0 -> {
                        val idx = page * perPage() + pressedCell
                        val emoji = items().getOrNull(idx)
                        if (emoji != null) {
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            listener?.onPick(emoji)
                        }
                    }
                    moved && downX < gridW -> {
                        val dy = y - downY
                        // A swipe must start in the grid, travel more than 40dp vertically and
                        // move more vertically than horizontally; dragging upward goes to the next
                        // page.
                        if (abs(dy) > dp(40f) && abs(dy) > abs(x - downX)) {
                            if (dy < 0) next() else prev()
                        }
                    }
                }
                pressedCell = -1
                pressedNav = 0
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                pressedCell = -1
                pressedNav = 0
                invalidate()
            }
        }
        // Claiming every event keeps the whole gesture delivered to this view.
        return true
    }
}

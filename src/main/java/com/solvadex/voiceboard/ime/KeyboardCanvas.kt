/*
 * Draws a keyboard as keys on one view, reports each key to the listener and follows gestures
 * across the letters. ensureKeys lays out every key's rect, cached against the layout, the view
 * size and split; onMeasure, onDraw, keyAt and swipeKeys all read that list. Each touch goes first
 * to swipeTouch, which records a trail from a swipe key and takes the touch over once the finger
 * has moved far enough. Otherwise onTouchEvent keeps the pressed key in down, posts long-press and
 * backspace-repeat runnables on a main-thread handler, and calls release on lift. A long press on
 * a letter with alternatives shows them in a row above the key, and sideways movement chooses one.
 */
package com.solvadex.voiceboard.ime

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.solvadex.voiceboard.swipe.SwipeDecoder

/**
 * Клавиатура, нарисованная на одном [View]: ряды [layout] в цветах [palette], объёмные клавиши
 * (плоские на e-ink), ширина клавиш по Key.weight. Что нажато, сообщает [listener].
 */
class KeyboardCanvas(context: Context) : View(context) {

    /** Every method has an empty default, so a bar overrides only the keys it shows. */
    interface Listener {
        /** A CHAR key or a long-press alternative: the text to type. */
        fun onText(text: String) {}
        fun onShift() {}
        fun onBackspace() {}
        fun onSpace() {}
        fun onEnter() {}
        fun onSymbols() {}
        fun onLang() {}
        /** -1 for ◁, 1 for ▷. */
        fun onCursor(dir: Int) {}
        fun onAction(id: String) {}
        fun onSettings() {}
        fun onMicDown() {}
        fun onMicUp() {}
        fun onHandwriting() {}
        fun onEmojiPicker() {}
        fun onSplit() {}
        /** A gesture over the letters: [count] points, x and y interleaved in pixels, and the keys' centres. */
        fun onSwipe(pts: FloatArray, count: Int, keys: SwipeDecoder.KeyMap) {}
    }

    /**
     * With no listener keys still highlight when pressed, but release returns before doing
     * anything.
     */
    var listener: Listener? = null
    /**
     * Read only on ACTION_DOWN in swipeTouch, so a change applies from the next touch.
     */
    var swipeEnabled = true
    /** Highlights the 😀 key while the emoji panel is open. */
    var emojiActive = false
        set(v) { field = v; invalidate() }
    var layout: KbLayout = Layouts.RU
        set(v) { field = v; requestLayout(); invalidate() }
    var palette: Palette = Palette.of(context, false)
        set(v) { field = v; applyPaints(); invalidate() }
    /** 0 - off, 1 - the next letter only, 2 - locked. */
    var shift = 0
        set(v) { field = v; invalidate() }
    /** Rows other than the sys bar split into two halves with a gap between them. */
    var split = false
        set(v) { field = v; requestLayout(); invalidate() }

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = density * v
    private var heightScale = 1f
    private var textScale = 1f
    /**
     * Outputs of ACTION keys that isActive reports as active.
     */
    private var active: Set<String> = emptySet()

    /**
     * Percentages become factors: heightPct 120 gives 1.2, so a 50dp letter row becomes 60dp;
     * requestLayout is needed because onMeasure's height depends on heightScale.
     */
    fun applyScales(heightPct: Int, textPct: Int) {
        heightScale = heightPct / 100f
        textScale = textPct / 100f
        requestLayout(); invalidate()
    }

    /** ACTION keys whose output is in [ids] are drawn as active, e.g. the open emoji category. */
    fun setActiveActions(ids: Set<String>) {
        active = ids; invalidate()
    }

    /**
     * Example: at density 2 and scale 1, a sys row is 80 px and any other row 100 px.
     */
    private fun rowHeight(row: KbRow) = dp(if (row.sys) 40f else 50f) * heightScale

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is the sum of the row heights, truncated; the width is taken from the spec's
        // size whatever its mode.
        val h = layout.rows.sumOf { rowHeight(it).toDouble() }.toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    /** Each key with its rect, rebuilt when the size or the layout changes. */
    val keys = ArrayList<Pair<Key, RectF>>()
    /**
     * Holds the layout, width, height and split that keys was last built for; while all four are
     * equal, the list is reused.
     */
    private var keysFor: List<Any>? = null

    private fun ensureKeys() {
        val sig = listOf(layout, width, height, split)
        if (keysFor == sig) return
        keysFor = sig
        keys.clear()
        val w = width.toFloat()
        // The weight sum of the widest non-sys row; 1.0 when every row is a sys row.
        val units = layout.rows.filter { !it.sys }.maxOfOrNull { r -> r.keys.sumOf { it.weight.toDouble() } } ?: 1.0
        // In split mode 20% of the width goes to the middle gap; sys rows ignore it.
        val gap = if (split) w * 0.2f else 0f
        var top = 0f
        for (row in layout.rows) {
            val rh = rowHeight(row)
            val sum = row.keys.sumOf { it.weight.toDouble() }.toFloat()
            // Rows of letters alone keep the key width of the widest row and are centred; rows with
            // function keys stretch to the full width.
            val lettersOnly = row.keys.all { it.type == KeyType.CHAR }
            val usable = if (row.sys) w else w - gap
            // Example: w 1000, no split, widest row 10 units; a letters-only row of weight 9 gets
            // unit 100 and starts at x = (1000 - 900) / 2 = 50, while a row with function keys
            // summing to 10.5 gets unit about 95.2 and starts at 0.
            val unit = if (lettersOnly && !row.sys) usable / units.toFloat() else usable / sum
            var x = (usable - unit * sum) / 2f
            for (k in row.keys) {
                val kw = k.weight * unit
                // A key whose centre lies right of the usable middle moves right by the gap.
                // Example: w 1000, gap 200, usable 800, ten keys of unit 80: the sixth key's
                // centre 440 exceeds 400, so it becomes 600..680 and the last key ends at 1000.
                val shiftX = if (!row.sys && split && x + kw / 2f > usable / 2f) gap else 0f
                keys += k to RectF(x + shiftX, top, x + shiftX + kw, top + rh)
                x += kw
            }
            top += rh
        }
    }

    /**
     * Returns null in the margins of centred rows and in the split gap; the first rect in row
     * order containing the point wins.
     */
    fun keyAt(x: Float, y: Float): Pair<Key, RectF>? {
        ensureKeys()
        return keys.firstOrNull { it.second.contains(x, y) }
    }

    // ---- drawing -------------------------------------------------------------

    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sidePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glossPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * face, side and tmp are reused for every key in onDraw.
     */
    private val face = RectF()
    private val side = RectF()
    private val tmp = RectF()

    /**
     * Only the per-palette paints are set here; face and text colours are set per key while
     * drawing. E-ink drops the shadow blur.
     */
    private fun applyPaints() {
        val p = palette
        sidePaint.color = p.side
        shadowPaint.color = p.shadow
        shadowPaint.maskFilter = if (p.eink) null else BlurMaskFilter(dp(3f), BlurMaskFilter.Blur.NORMAL)
        glossPaint.color = p.gloss
        borderPaint.color = p.border
        borderPaint.strokeWidth = dp(1.5f)
    }

    /**
     * Must follow the paint declarations above: property initializers and init blocks run in
     * source order, so applyPaints would find null paints if this block came first.
     */
    init {
        applyPaints()
        isHapticFeedbackEnabled = true
    }

    /**
     * Everything but letters and space is coloured as a modifier key.
     */
    private fun isMod(k: Key) = k.type != KeyType.CHAR && k.type != KeyType.SPACE

    private fun isActive(k: Key) = when (k.type) {
        KeyType.SHIFT -> shift > 0
        KeyType.EMOJI -> emojiActive
        KeyType.SPLIT -> split
        KeyType.ACTION -> k.output in active
        else -> false
    }

    /** The label as typed now: letters follow shift. */
    fun labelOf(k: Key) = if (k.type == KeyType.CHAR && shift > 0) k.label.uppercase() else k.label

    override fun onDraw(canvas: Canvas) {
        ensureKeys()
        canvas.drawColor(palette.bg)
        val pad = dp(3f)
        val corner = dp(6f)
        // E-ink keys are flat, so the face, side and shadow branch is never used there.
        val depth = if (palette.eink) 0f else dp(2.5f)
        for ((k, r) in keys) {
            // Compared by identity with the key in down; down is cleared when a swipe starts, so
            // no key looks pressed during a gesture.
            val pressed = k === down?.first
            tmp.set(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad)
            // Pressed wins over active, active over modifier.
            val color = when {
                pressed -> palette.pressed
                isActive(k) -> palette.accent
                isMod(k) -> palette.keyMod
                else -> palette.key
            }
            facePaint.color = color
            if (palette.eink) {
                canvas.drawRoundRect(tmp, corner, corner, facePaint)
                canvas.drawRoundRect(tmp, corner, corner, borderPaint)
            } else {
                // As EmojiGridView: a pressed face slides down by the depth over its side strip.
                val offset = if (pressed) depth else 0f
                // Example with depth 5 and tmp 0..100: unpressed, the face is 0..95 and the side
                // 95..100; pressed, the face is 5..100 and the side starts at 100, so its zero
                // height skips it below.
                face.set(tmp.left, tmp.top + offset, tmp.right, tmp.bottom - depth + offset)
                side.set(face.left, face.top + (depth - offset), face.right, tmp.bottom)
                if (!pressed) canvas.drawRoundRect(tmp.left, tmp.top + depth, tmp.right, tmp.bottom + dp(1.5f), corner, corner, shadowPaint)
                sidePaint.color = if (isMod(k)) palette.modSide else palette.side
                if (side.height() > 0.5f) canvas.drawRoundRect(side, corner, corner, sidePaint)
                canvas.drawRoundRect(face, corner, corner, facePaint)
                // Gloss covers the top half of the face.
                canvas.drawRoundRect(face.left, face.top, face.right, face.centerY(), corner, corner, glossPaint)
            }
            textPaint.color = if ((pressed || isActive(k)) && palette.eink) palette.textOnPressed else palette.text
            val label = labelOf(k)
            // Example: a one-character letter gets 21dp times textScale; a three-character label
            // 15dp; any non-CHAR key is scaled again by 0.85.
            textPaint.textSize = dp(if (label.length > 2) 15f else 21f) * textScale * if (k.type == KeyType.CHAR) 1f else 0.85f
            // The ascent is negative, so subtracting half of ascent plus descent puts the text's
            // middle on the centre line.
            val cy = (if (palette.eink) tmp.centerY() else face.centerY()) - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, tmp.centerX(), cy, textPaint)
        }
        // Drawn after every key so the alternatives and the trail lie on top.
        drawAlts(canvas)
        drawTrail(canvas)
    }

    // ---- touch ---------------------------------------------------------------

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The key under the finger from ACTION_DOWN until lift, cancel or the start of a swipe.
     */
    private var down: Pair<Key, RectF>? = null
    /** Alternatives shown by a long press, with the one under the finger. */
    private var alts: List<String> = emptyList()
    private var altIndex = 0
    private val altRects = ArrayList<RectF>()

    /**
     * Only a CHAR key with alternatives reacts; for any other key this does nothing, and its
     * release still happens on lift. The alternatives take the case shift has at this moment.
     */
    private val longPress = Runnable {
        val k = down?.first ?: return@Runnable
        if (k.type == KeyType.CHAR && k.alts.isNotEmpty()) {
            alts = k.alts.map { if (shift > 0) it.uppercase() else it }
            altIndex = 0
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }
    }
    /**
     * Backspace deletes once on down; this first runs LONG_MS later, then again every REPEAT_MS
     * while down is still a backspace. Held 520 ms, it deletes at 0, 400, 460 and 520 ms.
     */
    private val repeat = object : Runnable {
        override fun run() {
            if (down?.first?.type != KeyType.BACKSPACE) return
            listener?.onBackspace()
            handler.postDelayed(this, REPEAT_MS)
        }
    }

    /**
     * altRects is rebuilt on every draw, and ACTION_MOVE hit-tests against it, so it reflects the
     * last frame drawn.
     */
    private fun drawAlts(canvas: Canvas) {
        val r = down?.second ?: return
        if (alts.isEmpty()) return
        altRects.clear()
        // Example: a 100 px key with 4 alternatives on a 1000 px view gives w 100, and left is
        // clamped into 0..600 so the row stays on screen.
        val w = r.width().coerceAtMost(width / alts.size.toFloat())
        var left = (r.left).coerceAtMost(width - w * alts.size).coerceAtLeast(0f)
        // One key height above the key, but no higher than the top edge, where the row then covers
        // the key itself.
        val top = (r.top - r.height()).coerceAtLeast(0f)
        for ((i, a) in alts.withIndex()) {
            val ar = RectF(left, top, left + w, top + r.height())
            altRects += ar
            facePaint.color = if (i == altIndex) palette.pressed else palette.keyMod
            canvas.drawRect(ar, facePaint)
            canvas.drawRect(ar, borderPaint)
            textPaint.color = if (i == altIndex && palette.eink) palette.textOnPressed else palette.text
            textPaint.textSize = dp(20f) * textScale
            canvas.drawText(a, ar.centerX(), ar.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            left += w
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The swipe code sees every event first; once it returns true this handling is skipped,
        // ACTION_UP included, so the first key is not released.
        if (swipeTouch(e)) return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A miss still consumes the touch but leaves down null, so the lift does nothing.
                val hit = keyAt(e.x, e.y) ?: return true
                down = hit
                alts = emptyList()
                val k = hit.first
                when (k.type) {
                    KeyType.MIC -> listener?.onMicDown()
                    // The repeat runnable replaces the long press for backspace, and release
                    // ignores it, so a tap deletes exactly once.
                    KeyType.BACKSPACE -> {
                        listener?.onBackspace()
                        handler.postDelayed(repeat, LONG_MS)
                    }
                    else -> handler.postDelayed(longPress, LONG_MS)
                }
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (alts.isNotEmpty()) {
                // Only x picks an alternative, so the finger may drift vertically; outside every
                // rect the current choice stays.
                val i = altRects.indexOfFirst { e.x >= it.left && e.x < it.right }
                if (i >= 0 && i != altIndex) { altIndex = i; invalidate() }
            }
            MotionEvent.ACTION_UP -> {
                // Null after a miss or after a swipe took the touch.
                val hit = down ?: return true
                handler.removeCallbacks(longPress); handler.removeCallbacks(repeat)
                if (alts.isNotEmpty()) listener?.onText(alts[altIndex])
                else release(hit.first)
                down = null; alts = emptyList()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPress); handler.removeCallbacks(repeat)
                // Only dictation needs a closing call; a cancelled key types nothing.
                if (down?.first?.type == KeyType.MIC) listener?.onMicUp()
                down = null; alts = emptyList()
                invalidate()
            }
        }
        return true
    }

    /** What a key does when the finger lifts from it. */
    private fun release(k: Key) {
        val l = listener ?: return
        when (k.type) {
            // Shift only uppercases here; clearing a one-letter shift is the listener's task.
            KeyType.CHAR -> l.onText(if (shift > 0) k.output.uppercase() else k.output)
            KeyType.SHIFT -> l.onShift()
            KeyType.BACKSPACE -> {}
            KeyType.SYMBOLS -> l.onSymbols()
            KeyType.LANG -> l.onLang()
            KeyType.SPACE -> l.onSpace()
            KeyType.ENTER -> l.onEnter()
            KeyType.MIC -> l.onMicUp()
            KeyType.SETTINGS -> l.onSettings()
            KeyType.HANDWRITING -> l.onHandwriting()
            KeyType.ACTION -> l.onAction(k.output)
            KeyType.EMOJI -> l.onEmojiPicker()
            KeyType.SPLIT -> l.onSplit()
            KeyType.CURSOR_LEFT -> l.onCursor(-1)
            KeyType.CURSOR_RIGHT -> l.onCursor(1)
        }
    }

    /** Microphone level 0..1 while dictating: the 🎤 key fills from below to that height. */
    var micLevel = 0f
        set(v) { field = v; invalidate() }
    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Drawn over the keys from the list ensureKeys last built. Example: micLevel 0.5 on a 100 px
     * key fills its lower 50 px at alpha 110 of 255.
     */
    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        if (micLevel <= 0f) return
        val r = keys.firstOrNull { it.first.type == KeyType.MIC }?.second ?: return
        levelPaint.color = palette.accent
        levelPaint.alpha = 110
        canvas.drawRect(r.left, r.bottom - r.height() * micLevel, r.right, r.bottom, levelPaint)
    }

    // ---- swipe ---------------------------------------------------------------

    /** The finger's path since it went down on a letter, x and y interleaved. */
    private var trail = FloatArray(256)
    /**
     * Points recorded; 0 means this touch did not start on a swipe key.
     */
    private var trailN = 0
    /** The path left its first key far enough to be a gesture rather than a tap. */
    private var swiping = false
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val trailPath = Path()

    /** Follows a touch that starts on a swipe key; true once it has become a gesture, which it then consumes. */
    private fun swipeTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                swiping = false
                val k = keyAt(e.x, e.y)?.first
                trailN = 0
                // A key with no swipe value, or with a single space, starts no trail.
                if (swipeEnabled && k != null && k.swipe != null && k.swipe != " ") addPoint(e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaves the touch to onTouchEvent when no trail exists or long-press alternatives
                // are open.
                if (trailN == 0 || alts.isNotEmpty()) return false
                // Points batched into the event are added before the current one so the path keeps
                // every sample.
                for (h in 0 until e.historySize) addPoint(e.getHistoricalX(h), e.getHistoricalY(h))
                addPoint(e.x, e.y)
                val r = down?.second
                // The gesture threshold is 0.6 of the first key's width from the first point: 60
                // px for a 100 px key.
                if (!swiping && r != null && Math.hypot((e.x - trail[0]).toDouble(), (e.y - trail[1]).toDouble()) > r.width() * 0.6) {
                    // A gesture now: the first key is not typed and not long-pressed.
                    swiping = true
                    handler.removeCallbacks(longPress)
                    down = null
                }
                if (swiping) invalidate()
                return swiping
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only ACTION_UP delivers the gesture; a cancel discards it. Returning the old
                // flag makes onTouchEvent skip its own lift handling after a gesture.
                val was = swiping
                swiping = false
                if (was && e.actionMasked == MotionEvent.ACTION_UP) {
                    addPoint(e.x, e.y)
                    // The copy holds exactly the recorded points, since trail is reused by the
                    // next touch.
                    listener?.onSwipe(trail.copyOf(trailN * 2), trailN, swipeKeys())
                }
                trailN = 0
                if (was) invalidate()
                return was
            }
        }
        return false
    }

    private fun addPoint(x: Float, y: Float) {
        // Doubles when full; 256 floats hold 128 points at first.
        if (trailN * 2 + 2 > trail.size) trail = trail.copyOf(trail.size * 2)
        trail[trailN * 2] = x; trail[trailN * 2 + 1] = y
        trailN++
    }

    /** The centres of the keys that [Key.swipe] marks, with the size of a letter key. */
    fun swipeKeys(): SwipeDecoder.KeyMap {
        ensureKeys()
        val map = SwipeDecoder.KeyMap()
        for ((k, r) in keys) {
            // Only keys whose swipe value is one character are mapped.
            val ch = k.swipe?.singleOrNull() ?: continue
            map.put(ch, r.centerX(), r.centerY())
            // The size comes from the last letter key in list order.
            if (ch.isLetter()) { map.keyWidth = r.width(); map.keyHeight = r.height() }
        }
        return map
    }

    private fun drawTrail(canvas: Canvas) {
        if (!swiping || trailN < 2) return
        trailPaint.color = palette.accent
        trailPaint.strokeWidth = dp(4f)
        // rewind clears the path but keeps its memory for the next frame.
        trailPath.rewind()
        trailPath.moveTo(trail[0], trail[1])
        for (i in 1 until trailN) trailPath.lineTo(trail[i * 2], trail[i * 2 + 1])
        canvas.drawPath(trailPath, trailPaint)
    }

    override fun onDetachedFromWindow() {
        // Drops any pending long press or backspace repeat so neither runs after the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Delay before a long press and before the first backspace repeat; REPEAT_MS is the
         * interval between repeats.
         */
        const val LONG_MS = 400L
        const val REPEAT_MS = 60L
    }
}

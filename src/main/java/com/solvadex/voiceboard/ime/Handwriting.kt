package com.solvadex.voiceboard.ime

import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.DeleteGesture
import android.view.inputmethod.HandwritingGesture
import android.view.inputmethod.InputConnection
import android.view.inputmethod.JoinOrSplitGesture
import android.view.inputmethod.SelectGesture
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.hw.HandwritingController
import com.solvadex.voiceboard.hw.HandwritingController.EditorGesture
import com.solvadex.voiceboard.hw.InkEngine
import com.solvadex.voiceboard.hw.InkView
import com.solvadex.voiceboard.hw.OnyxPen

/**
 * Рукописный ввод клавиатуры: панель ✎ ([InkView] над рядом [Layouts.HW_BAR]) или письмо стилусом
 * прямо в поле (окно рукописного ввода сервиса, API 34+). Распознанное идёт в поле через
 * InputConnection: это [HandwritingController.Host] обоих режимов; ряд панели слушает он же.
 */
class Handwriting(private val ime: VoiceboardIme) : HandwritingController.Host, KeyboardCanvas.Listener {

    private val prefs get() = ime.prefs

    /** The open panel's ink, or null. */
    var ink: InkView? = null
        private set
    private var panel: View? = null
    private var bar: KeyboardCanvas? = null
    private var tools: LinearLayout? = null
    private var panelCtl: HandwritingController? = null
    private var onyx: OnyxPen? = null
    private var palette: Palette? = null
    /** The ink of the stylus session in the field, or null. */
    private var inlineInk: InkView? = null
    private var inlineCtl: HandwritingController? = null
    /** The controller whose candidates the strip shows. */
    private var current: HandwritingController? = null

    /** ✎: the panel, or in "inline" mode the switch for writing in the field. */
    fun open() {
        if (!prefs.hwEnabled) return
        if (prefs.handwritingMode != "inline") return openPanel()
        if (Build.VERSION.SDK_INT < 34) return message(ime.getString(R.string.hw_inline_needs_14))
        prefs.hwInlineOn = !prefs.hwInlineOn
        message(ime.getString(if (prefs.hwInlineOn) R.string.hw_inline_on else R.string.hw_inline_off))
    }

    private fun openPanel() {
        close()
        val p = Palette.of(ime, prefs.einkMode)
        palette = p
        val ink = InkView(ime, true).apply { showGuide = true; setBackgroundColor(p.bg) }
        val bar = KeyboardCanvas(ime).apply {
            palette = p
            swipeEnabled = false
            applyScales(prefs.heightPct, prefs.textPct)
            layout = Layouts.HW_BAR
            listener = this@Handwriting
        }
        val tools = toolsRow(p)
        val h = (dp(200f) * prefs.heightPct / 100).toInt()
        panel = LinearLayout(ime).apply {
            orientation = LinearLayout.VERTICAL
            addView(tools, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(ink, LinearLayout.LayoutParams(MATCH, h))
            addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        this.ink = ink; this.bar = bar; this.tools = tools
        panelCtl = HandwritingController(ink, false, prefs, this)
        current = panelCtl
        startEngine()
        ime.showPanel(panel)
        if (prefs.onyxRawPen) {
            val pen = OnyxPen(ink)
            pen.setPen(prefs.hwPenStyle, penWidthPx())
            pen.attach(penWidthPx(), p.ink)
            pen.setActive(true)
            ink.onStylusFallback = { pen.onAppStylusWhileRaw() }
            ink.onInkRemoved = { if (ink.strokes.isEmpty()) pen.reset() }
            onyx = pen
        }
        applyPen()
    }

    /** ⌨, ⚙, or the keyboard going away: the keys come back, and the strip follows the cursor again. */
    fun close() {
        val shown = panel ?: return
        panelCtl?.cancelPending()
        panelCtl?.resetLast()
        onyx?.setActive(false)
        onyx?.detach()
        if (current === panelCtl) current = null
        onyx = null; panel = null; ink = null; bar = null; tools = null; panelCtl = null
        if (shown.parent != null) { ime.showPanel(null); ime.suggest.update() }
    }

    /** onFinishInputView: the panel closes and the recognizers are released. */
    fun keyboardGone() {
        close()
        InkEngine.close()
    }

    private fun startEngine() {
        InkEngine.autoDownload = prefs.hwAutoDownload
        InkEngine.refresh()
    }

    // ---- writing in the field (InputMethodService stylus handwriting, API 34+) -------------------

    /** onStartStylusHandwriting: true when the keyboard takes the stylus session. */
    fun startInline(): Boolean {
        if (Build.VERSION.SDK_INT < 34 || !prefs.hwEnabled || prefs.handwritingMode != "inline" || !prefs.hwInlineOn)
            return false
        val ink = InkView(ime, false)
        ime.stylusHandwritingWindow?.setContentView(ink)
        inlineInk = ink
        inlineCtl = HandwritingController(ink, true, prefs, this)
        current = inlineCtl
        startEngine()
        return true
    }

    /** The session's events arrive in the ink window's coordinates. */
    fun inlineMotion(e: MotionEvent) {
        inlineInk?.feed(e, 0f, 0f)
    }

    /** onFinishStylusHandwriting: what is still on the ink is recognized. */
    fun finishInline() {
        inlineCtl?.flush()
    }

    // ---- the HW_BAR row ----------------------------------------------------------------------

    override fun onAction(id: String) {
        when (id) {
            Layouts.ACTION_HW_CLOSE -> close()
            Layouts.ACTION_HW_TOOLS -> tools?.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }
    }

    /** The settings take the panel's place: it closes, so the raw pen and a pending flush do not outlive it. */
    override fun onSettings() { close(); ime.onSettings() }

    override fun onLang() {
        ime.onLang()
        message(Layouts.byId(prefs.layoutId).title)
    }

    override fun onSpace() { panelCtl?.resetLast(); ime.onSpace() }
    override fun onBackspace() { panelCtl?.resetLast(); ime.onBackspace() }
    override fun onEnter() { panelCtl?.resetLast(); ime.onEnter() }

    /** 😀 on the row: the recognizer puts emoji first while it is lit. */
    override fun onEmojiPicker() {
        val c = panelCtl ?: return
        c.emojiMode = !c.emojiMode
        bar?.emojiActive = c.emojiMode
    }

    // ---- 🖋 pen tools --------------------------------------------------------------------------

    private fun toolsRow(p: Palette) = LinearLayout(ime).apply {
        visibility = View.GONE
        setBackgroundColor(p.keyMod)
        val h = dp(44f).toInt()
        PEN_ICONS.forEachIndexed { i, icon ->
            addView(ImageView(ime).apply {
                setImageResource(icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(h / 6, h / 6, h / 6, h / 6)
                setOnClickListener { prefs.hwPenStyle = i; applyPen() }
            }, LinearLayout.LayoutParams(0, h, 1f))
        }
        for (mm in WIDTHS_MM) {
            addView(TextView(ime).apply {
                text = "$mm мм"
                gravity = Gravity.CENTER
                textSize = 13f
                setTextColor(p.text)
                setOnClickListener { prefs.hwPenWidthMm = mm; applyPen() }
            }, LinearLayout.LayoutParams(0, h, 1f))
        }
    }

    private fun penWidthPx() =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, prefs.hwPenWidthMm, ime.resources.displayMetrics)

    /** The saved style and width onto the ink, the raw pen and the tool row's marks. */
    private fun applyPen() {
        val px = penWidthPx()
        ink?.setInkWidth(px)
        onyx?.setPen(prefs.hwPenStyle, px)
        val row = tools ?: return
        val accent = palette?.accent ?: return
        for (i in 0 until row.childCount) {
            val on = if (i < PEN_ICONS.size) i == prefs.hwPenStyle else WIDTHS_MM[i - PEN_ICONS.size] == prefs.hwPenWidthMm
            row.getChildAt(i).setBackgroundColor(if (on) accent else 0)
        }
    }

    // ---- HandwritingController.Host through the InputConnection ------------------------------

    private val ic: InputConnection? get() = ime.currentInputConnection

    /** The text before the cursor after the controller's own last edit. */
    private var seen: String? = null

    override fun commit(text: String) { ic?.commitText(text, 1); seen = preContext() }

    override fun deleteBeforeCursor(chars: Int) { ic?.deleteSurroundingText(chars, 0); seen = preContext() }

    /** onUpdateSelection: a cursor moved away from the last commit leaves nothing for a pick to replace. */
    fun moved() {
        val c = current ?: return
        if (preContext() != seen) c.resetLast()
    }

    /** The word before the cursor, with the spaces after it. */
    override fun deleteLastWord() {
        val ic = ic ?: return
        val before = ic.getTextBeforeCursor(64, 0)?.toString().orEmpty()
        val start = before.trimEnd().indexOfLast { it.isWhitespace() } + 1
        ic.deleteSurroundingText(before.length - start, 0)
    }

    override fun backspace() = ime.onBackspace()

    override fun space() = ime.onSpace()

    override fun lang() = ime.suggest.lang

    override fun preContext() = ic?.getTextBeforeCursor(20, 0)?.toString().orEmpty()

    override fun spacePrefix(): String {
        val last = ic?.getTextBeforeCursor(1, 0)
        return if (last.isNullOrEmpty() || last[0].isWhitespace()) "" else " "
    }

    override fun onCandidates(items: List<String>, active: Int) {
        if (stripShown()) ime.showStrip(items) { i, _ -> current?.pick(i) }
    }

    override fun onHint(text: String) = message(text)

    /** The editor gets the gesture in screen coordinates; [onDone] runs on the main thread. */
    override fun performEditorGesture(gesture: EditorGesture, bounds: RectF, onDone: (Boolean) -> Unit) {
        val ic = ic
        if (ic == null || Build.VERSION.SDK_INT < 34) return onDone(false)
        val loc = IntArray(2)
        inlineInk?.getLocationOnScreen(loc)
        val area = RectF(bounds).apply { offset(loc[0].toFloat(), loc[1].toFloat()) }
        val g: HandwritingGesture = when (gesture) {
            EditorGesture.DELETE -> DeleteGesture.Builder()
                .setGranularity(HandwritingGesture.GRANULARITY_WORD).setDeletionArea(area).build()
            EditorGesture.SELECT -> SelectGesture.Builder()
                .setGranularity(HandwritingGesture.GRANULARITY_WORD).setSelectionArea(area).build()
            EditorGesture.JOIN_SPLIT -> JoinOrSplitGesture.Builder()
                .setJoinOrSplitPoint(PointF(area.centerX(), area.centerY())).build()
        }
        ic.performHandwritingGesture(g, ime.mainExecutor) { onDone(it == InputConnection.HANDWRITING_GESTURE_RESULT_SUCCESS) }
    }

    // ---- messages ----------------------------------------------------------------------------

    /** The strip exists once the keyboard has been shown; the panel lives in it. */
    private fun stripShown() = panel != null || ime.isInputViewShown

    private fun message(text: String) {
        if (stripShown()) ime.showStrip(listOf(text), fit = true)
        else Toast.makeText(ime, text, Toast.LENGTH_SHORT).show()
    }

    private fun dp(v: Float) = v * ime.resources.displayMetrics.density

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        /** Pen styles 0..4, as the raw pen numbers them. */
        val PEN_ICONS = intArrayOf(
            R.drawable.onyx_pen_ballpoint, R.drawable.onyx_pen_fountain, R.drawable.onyx_pen_brush,
            R.drawable.onyx_pen_marker, R.drawable.onyx_pen_charcoal,
        )
        val WIDTHS_MM = floatArrayOf(0.3f, 0.5f, 1f, 2f)
    }
}

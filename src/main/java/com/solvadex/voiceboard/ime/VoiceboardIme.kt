package com.solvadex.voiceboard.ime

import android.annotation.SuppressLint
import android.icu.text.BreakIterator
import android.inputmethodservice.InputMethodService
import android.inputmethodservice.InputMethodService.Insets
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.core.Prefs
import com.solvadex.voiceboard.swipe.SwipeDecoder

/**
 * Сервис клавиатуры: строит полосу подсказок и [KeyboardCanvas] (или панель на их месте),
 * применяет настройки [Prefs] и передаёт нажатия в поле через InputConnection.
 */
class VoiceboardIme : InputMethodService(), KeyboardCanvas.Listener {

    lateinit var prefs: Prefs
        private set
    lateinit var canvas: KeyboardCanvas
        private set
    lateinit var strip: SuggestionBar
        private set
    /** Holds the keys or a panel in their place. */
    private lateinit var body: FrameLayout
    /** The strip and the body, sized and placed by the geometry prefs inside [root]. */
    private lateinit var board: LinearLayout
    private lateinit var root: FrameLayout
    private lateinit var dragBar: TextView

    var field: FieldInfo = FieldInfo.NONE
        private set
    /** The symbol page shown in place of the letters, or null. */
    private var symbols: KbLayout? = null
    /** ✎: the handwriting panel and the stylus writing in the field. */
    val handwriting = Handwriting(this)
    /** The emoji panel behind 😀. */
    val emoji = EmojiPicker(this)
    /** The keyboard settings behind ⚙. */
    val settings = KbSettings(this)
    /** Dictation from the 🎤 key. */
    val dictation by lazy { Dictation(this) }
    lateinit var suggest: StripController
        private set
    private val swipe = SwipeTyper(this)

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        suggest = StripController(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateInputView(): View {
        canvas = KeyboardCanvas(this).also { it.listener = this }
        strip = SuggestionBar(this)
        body = FrameLayout(this)
        body.addView(canvas, FrameLayout.LayoutParams(MATCH, WRAP))
        dragBar = TextView(this).apply {
            setText(R.string.kb_drag_hint)
            gravity = Gravity.CENTER
            textSize = 11f
            setOnTouchListener { _, e -> drag(e); true }
        }
        board = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(dragBar, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(strip, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(body, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        root = FrameLayout(this).apply { addView(board, FrameLayout.LayoutParams(MATCH, WRAP)) }
        applyPrefs()
        return root
    }

    /** Input starts in a field, the keys shown or not: what it allows holds until its input ends. */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        field = FieldInfo.of(attribute)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        symbols = null
        canvas.shift = 0
        applyPrefs()
        settings.refresh()
        dictation.prewarm()
        suggest.start()
    }

    override fun onDestroy() {
        dictation.destroy()
        super.onDestroy()
    }

    override fun onFinishInput() {
        suggest.finish()
        super.onFinishInput()
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        handwriting.moved()
        suggest.moved()
    }

    /** Reads every keyboard pref and applies it to the views. */
    fun applyPrefs() {
        if (!::canvas.isInitialized) return
        val p = Palette.of(this, prefs.einkMode)
        canvas.palette = p
        strip.palette = p
        board.setBackgroundColor(p.bg)
        dragBar.setTextColor(p.text)
        canvas.applyScales(prefs.heightPct, prefs.textPct)
        strip.textScale = prefs.textPct / 100f
        canvas.split = prefs.splitKeyboard
        canvas.swipeEnabled = prefs.swipeEnabled
        canvas.layout = currentLayout()
        // Width share and alignment; a floating keyboard sits at its own x and lift instead.
        val screenW = resources.displayMetrics.widthPixels
        val w = screenW * prefs.widthPct / 100
        val lp = FrameLayout.LayoutParams(w, WRAP)
        lp.gravity = Gravity.BOTTOM or when (prefs.dockAlign) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        dragBar.visibility = if (prefs.floating) View.VISIBLE else View.GONE
        if (prefs.floating) {
            lp.gravity = Gravity.BOTTOM or Gravity.START
            lp.leftMargin = prefs.floatX.coerceIn(0, (screenW - w).coerceAtLeast(0))
            lp.bottomMargin = prefs.floatBottom.coerceIn(0, maxLift(w))
        }
        board.layoutParams = lp
    }

    /** The letters for the saved layout, in their email and number-row variants. */
    fun currentLayout(): KbLayout {
        symbols?.let { return it }
        var l = Layouts.byId(prefs.layoutId)
        if (field.email) l = Layouts.forEmail(l)
        if (prefs.numberRow) l = Layouts.withNumberRow(l)
        return l
    }

    private var dragX = 0f
    private var dragY = 0f

    /** Moves a floating keyboard with the finger and keeps where it was left. */
    private fun drag(e: MotionEvent) {
        if (!prefs.floating) return
        val lp = board.layoutParams as FrameLayout.LayoutParams
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { dragX = e.rawX; dragY = e.rawY }
            MotionEvent.ACTION_MOVE -> {
                lp.leftMargin = (lp.leftMargin + (e.rawX - dragX).toInt()).coerceAtLeast(0)
                lp.bottomMargin = (lp.bottomMargin - (e.rawY - dragY).toInt()).coerceIn(0, maxLift(lp.width))
                dragX = e.rawX; dragY = e.rawY
                board.layoutParams = lp
            }
            MotionEvent.ACTION_UP -> {
                prefs.floatX = lp.leftMargin
                prefs.floatBottom = lp.bottomMargin
            }
        }
    }

    /** The highest lift that keeps a floating board [w] wide whole on the screen. */
    private fun maxLift(w: Int): Int {
        board.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        return (resources.displayMetrics.heightPixels - board.measuredHeight).coerceAtLeast(0)
    }

    /** A floating keyboard takes touches on itself only and leaves the editor its full height. */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        if (!prefs.floating || !::board.isInitialized) return
        val at = IntArray(2).also { board.getLocationInWindow(it) }
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
        outInsets.touchableRegion.set(at[0], at[1], at[0] + board.width, at[1] + board.height)
        outInsets.contentTopInsets = root.rootView.height
        outInsets.visibleTopInsets = root.rootView.height
    }

    /** Puts [panel] in the keys' place; null brings the keys back. */
    fun showPanel(panel: View?) {
        body.removeAllViews()
        body.addView(panel ?: canvas, FrameLayout.LayoutParams(MATCH, WRAP))
    }

    /** Shows [items] on the strip; a pick goes to [onPick]. Suggestions, candidates and messages share it. */
    fun showStrip(items: List<String>, fit: Boolean = false, onPick: ((Int, String) -> Unit)? = null) {
        strip.setItems(items, fit)
        strip.onPick = onPick
    }

    // ---- keys ------------------------------------------------------------------

    override fun onText(text: String) {
        currentInputConnection?.commitText(text, 1)
        if (canvas.shift == 1) canvas.shift = 0
        suggest.typed(text)
    }

    override fun onShift() {
        // Once, then locked on a second tap, then off.
        canvas.shift = (canvas.shift + 1) % 3
    }

    override fun onBackspace() {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(32, 0)?.toString().orEmpty()
        when {
            !ic.getSelectedText(0).isNullOrEmpty() -> ic.commitText("", 1)
            before.isEmpty() -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
            else -> {
                // One whole character as the reader sees it: an emoji with its modifiers goes at once.
                val it = BreakIterator.getCharacterInstance().apply { setText(before) }
                ic.deleteSurroundingText(before.length - it.preceding(before.length).coerceAtLeast(0), 0)
            }
        }
        suggest.update(true)
    }

    override fun onSpace() = onText(" ")

    override fun onEnter() {
        val ic = currentInputConnection ?: return
        val opts = currentInputEditorInfo?.imeOptions ?: 0
        val action = opts and EditorInfo.IME_MASK_ACTION
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED &&
            opts and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0
        ) ic.performEditorAction(action)
        else ic.commitText("\n", 1)
        suggest.typed("\n")
    }

    override fun onCursor(dir: Int) =
        sendDownUpKeyEvents(if (dir < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT)

    override fun onLang() {
        val all = Layouts.alphabetic
        val i = all.indexOfFirst { it.id == prefs.layoutId }
        prefs.layoutId = all[(i + 1) % all.size].id
        symbols = null
        canvas.layout = currentLayout()
        suggest.start()
    }

    override fun onSymbols() {
        symbols = if (symbols == null) Layouts.SYM1 else null
        canvas.layout = currentLayout()
    }

    override fun onAction(id: String) {
        if (id == Layouts.ACTION_SYM_PAGE) {
            symbols = if (symbols === Layouts.SYM1) Layouts.SYM2 else Layouts.SYM1
            canvas.layout = currentLayout()
        }
    }

    override fun onMicDown() = dictation.micDown()

    override fun onMicUp() = dictation.micUp()

    override fun onSplit() {
        prefs.splitKeyboard = !prefs.splitKeyboard
        applyPrefs()
    }

    override fun onHandwriting() = handwriting.open()

    override fun onStartStylusHandwriting() = handwriting.startInline()

    override fun onStylusHandwritingMotionEvent(motionEvent: MotionEvent) = handwriting.inlineMotion(motionEvent)

    override fun onFinishStylusHandwriting() = handwriting.finishInline()

    override fun onFinishInputView(finishingInput: Boolean) {
        dictation.cancel()
        super.onFinishInputView(finishingInput)
        handwriting.keyboardGone()
    }

    override fun onEmojiPicker() = emoji.open()

    override fun onSettings() = settings.open()

    override fun onSwipe(pts: FloatArray, count: Int, keys: SwipeDecoder.KeyMap) = swipe.type(pts, count, keys)

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

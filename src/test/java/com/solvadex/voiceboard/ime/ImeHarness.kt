package com.solvadex.voiceboard.ime

import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.ui.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Brings the keyboard up on SettingsActivity's test field as the system does, and taps its keys. */
class ImeHarness(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val activity: SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val edit: EditText = activity.findViewById(R.id.editTest)
    val ime: VoiceboardIme = Robolectric.buildService(VoiceboardIme::class.java).create().get()
    val info = EditorInfo()
    val view: View

    init {
        edit.inputType = inputType
        edit.imeOptions = imeOptions
        edit.requestFocus()
        val ic = edit.onCreateInputConnection(info)
        ime.onCreateInputMethodInterface().startInput(ic, info)
        view = ime.onCreateInputView()
        ime.onStartInputView(info, false)
        layout()
    }

    fun layout(width: Int = 1080) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    val text: String get() = edit.text.toString()

    fun keyLabels(canvas: KeyboardCanvas = ime.canvas): List<String> {
        canvas.keyAt(0f, 0f)
        return canvas.keys.map { it.first.label }
    }

    /** Taps the first key with [label]; [holdMs] keeps the finger down that long first. */
    fun tap(label: String, canvas: KeyboardCanvas = ime.canvas, holdMs: Long = 0) {
        canvas.keyAt(0f, 0f)
        val r = canvas.keys.first { it.first.label == label }.second
        touch(canvas, r.centerX(), r.centerY(), holdMs)
    }

    fun type(word: String) = word.forEach { tap(it.toString()) }

    fun touch(v: View, x: Float, y: Float, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Waits for the dictionary and model loads, then runs what they posted. */
    fun settle() {
        ime.suggest.loading?.get()
        ShadowLooper.idleMainLooper()
    }

    val strip: List<String> get() = ime.strip.shownItems

    /** Taps the strip's cell showing [word]. */
    fun pick(word: String) {
        val s = ime.strip
        val loc = IntArray(2).also { s.getLocationOnScreen(it) }
        val cell = s.dumpCells().split('\t').first { it.substringBeforeLast(':') == word }
        touch(s, cell.substringAfterLast(':').substringBefore(',').toFloat() - loc[0], s.height / 2f)
    }
}

/*
 * Starts a Robolectric SettingsActivity and a VoiceboardIme service, then connects the service to
 * the activity's test EditText the way the system starts input. It drives the keyboard with
 * synthetic MotionEvents. The init block follows a fixed order: the field gets its type and focus
 * first, then the input connection and EditorInfo are created and handed to startInput, and only
 * then is the input view created, started and laid out. Every key lookup calls keyAt(0, 0) before
 * it reads the canvas's keys, which is a list of label/rect pairs. settle must run before any
 * strip check that needs the loaded dictionary.
 */
package com.solvadex.voiceboard.ime

import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.ui.SettingsActivity
import java.util.concurrent.TimeUnit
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
        // These are set before onCreateInputConnection, which copies the field's inputType and
        // imeOptions into info, so the service sees them.
        edit.inputType = inputType
        edit.imeOptions = imeOptions
        edit.requestFocus()
        val ic = edit.onCreateInputConnection(info)
        ime.onCreateInputMethodInterface().startInput(ic, info)
        view = ime.onCreateInputView()
        ime.onStartInputView(info, false)
        // The first layout uses the default width of 1080 px, so key rects exist before any tap.
        layout()
    }

    /**
     * Width is exact and height is UNSPECIFIED, so the keyboard picks its own height. Tests call
     * this again after a pref changes the height.
     */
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
        // Takes the first matching key and throws NoSuchElementException when no key has that
        // label.
        val r = canvas.keys.first { it.first.label == label }.second
        touch(canvas, r.centerX(), r.centerY(), holdMs)
    }

    /**
     * Taps one key per character, so each character must be a key label: "привет" gives six taps.
     */
    fun type(word: String) = word.forEach { tap(it.toString()) }

    /**
     * Sends DOWN and then UP at the same point. With holdMs > 0, the main looper is idled that
     * long in between, so work posted with a delay of up to holdMs runs before the finger lifts.
     */
    fun touch(v: View, x: Float, y: Float, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Waits for the dictionary and model loads, then runs what they posted. */
    fun settle() {
        // loading may be null, in which case nothing is awaited. Idling then runs what the
        // finished loads posted.
        ime.suggest.loading?.get()
        ShadowLooper.idleMainLooper()
    }

    val strip: List<String> get() = ime.strip.shownItems

    /** Taps the strip's cell showing [word]. */
    fun pick(word: String) {
        val s = ime.strip
        val loc = IntArray(2).also { s.getLocationOnScreen(it) }
        // Each tab-separated cell reads as word, then the last ':', then an x value ending at ','.
        // The x is in screen coordinates and is made local by subtracting the strip's screen x.
        // For example, a cell "привет:540.0,…" on a strip at screen x 0 is touched at x 540,
        // halfway down the strip.
        val cell = s.dumpCells().split('\t').first { it.substringBeforeLast(':') == word }
        touch(s, cell.substringAfterLast(':').substringBefore(',').toFloat() - loc[0], s.height / 2f)
    }

    /** Traces [word] over the centres of its keys, with steps between them. */
    fun swipe(word: String) {
        val c = ime.canvas
        c.keyAt(0f, 0f)
        // Each pair of consecutive keys gives 6 evenly spaced points from the first toward the
        // second, with the second excluded. The last key's centre is appended at the end. A
        // 6-letter word gives 5 × 6 + 1 = 31 points.
        val pts = word.map { ch -> c.keys.first { it.first.swipe == ch.toString() }.second }
            .zipWithNext { a, b -> (0 until 6).map { i -> a.centerX() + (b.centerX() - a.centerX()) * i / 6 to a.centerY() + (b.centerY() - a.centerY()) * i / 6 } }
            .flatten() + c.keys.first { it.first.swipe == word.last().toString() }.second.let { it.centerX() to it.centerY() }
        val t = SystemClock.uptimeMillis()
        // The first point is DOWN, the last is UP and every other point is MOVE. Events are spaced
        // 10 ms apart.
        pts.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; pts.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            c.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0))
        }
    }
}

package com.solvadex.voiceboard.ime

import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.DeleteGesture
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.HandwritingGesture
import android.view.inputmethod.InputConnectionWrapper
import com.solvadex.voiceboard.core.Prefs
import com.solvadex.voiceboard.hw.InkView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.IntConsumer

@RunWith(RobolectricTestRunner::class)
class HandwritingTest {
    /**
     * Reads and writes the same app preferences the IME under test uses, so changes here reach the
     * keyboard.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /** The keyboard with ✎ tapped and laid out; the stand-in's models are fetched on opening. */
    private fun panel(onyx: Boolean = false): Pair<ImeHarness, InkView> {
        // OnyxPen.supported is read once per process: only the ONYX test may be the first to read it.
        prefs.onyxRawPen = onyx
        val h = ImeHarness().also { it.settle() }
        h.tap("✎"); h.layout(); idle(0)
        return h to h.ime.handwriting.ink!!
    }

    /**
     * Advances the main looper's clock by ms and runs everything that falls due on the way.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * One pointer, one event per point 10 ms apart: the first point is DOWN, the last UP and the
     * rest MOVE, all from a stylus source with the given tool type.
     */
    private fun draw(pts: List<PointF>, tool: Int = MotionEvent.TOOL_TYPE_FINGER, to: (MotionEvent) -> Unit) {
        val t = SystemClock.uptimeMillis()
        pts.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; pts.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
            val pc = MotionEvent.PointerCoords().apply { x = p.x; y = p.y; pressure = 1f; size = 1f }
            to(MotionEvent.obtain(t, t + i * 10, action, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0))
        }
    }

    /**
     * Nine points from (x0, y0) to (x1, y1), ends included, at eighth steps.
     */
    private fun line(x0: Float, y0: Float, x1: Float, y1: Float) =
        (0..8).map { PointF(x0 + (x1 - x0) * it / 8, y0 + (y1 - y0) * it / 8) }

    /**
     * Eight points alternating between x0 and x1 while y rises by dy each time, e.g. y0 20 with dy
     * 3 spans 20 to 41.
     */
    private fun zigzag(x0: Float, x1: Float, y0: Float, dy: Float) =
        (0..7).map { PointF(if (it % 2 == 0) x0 else x1, y0 + it * dy) }

    @Test
    fun panelInkIsCommittedAfterTheLiftDelayAndRePicked() {
        val (h, ink) = panel()
        // Two strokes of 100 x 50: the stand-in reads letter 2 + round(4 * 100 / 50) = 10 of а..я.
        draw(line(20f, 50f, 120f, 100f)) { ink.dispatchTouchEvent(it) }
        draw(line(180f, 50f, 280f, 100f)) { ink.dispatchTouchEvent(it) }
        // 50 ms before the lift delay ends nothing is committed; 100 ms later the delay has
        // passed.
        idle(prefs.hwLiftMs - 50L)
        assertEquals("", h.text)
        idle(100)
        assertEquals("кк", h.text)
        // The recognizer's first three candidates, with the committed one first.
        assertEquals(listOf("кк", "лл", "мм"), h.ime.strip.shownItems.take(3))
        // 35 % of the strip's width falls on the second candidate, which replaces the committed
        // word.
        h.touch(h.ime.strip, h.ime.strip.width * 0.35f, 10f)
        assertEquals("лл", h.text)
        // A word written after a word gets the space the recognizer marks.
        draw(line(20f, 50f, 120f, 100f)) { ink.dispatchTouchEvent(it) }
        draw(line(180f, 50f, 280f, 100f)) { ink.dispatchTouchEvent(it) }
        // The second word arrives right after a committed word, so it gets a separating space.
        idle(prefs.hwLiftMs + 50L)
        assertEquals("лл кк", h.text)
        // The panel's third child is its own key row; ⌨ there closes the panel.
        h.tap("⌨", (ink.parent as ViewGroup).getChildAt(2) as KeyboardCanvas)
        assertEquals(null, h.ime.handwriting.ink)
        // Back on the keys, the strip follows the cursor again.
        h.edit.setText("приве"); h.edit.setSelection(5); h.ime.onUpdateSelection(2, 2, 5, 5, -1, -1)
        assertTrue(h.strip.toString(), "привет" in h.strip)
    }

    @Test
    fun aRePickAfterTheCursorMovedAwayIsIgnored() {
        val (h, ink) = panel()
        h.edit.setText("мама "); h.edit.setSelection(5)
        draw(line(20f, 50f, 120f, 100f)) { ink.dispatchTouchEvent(it) }
        draw(line(180f, 50f, 280f, 100f)) { ink.dispatchTouchEvent(it) }
        idle(prefs.hwLiftMs + 50L)
        assertEquals("мама кк", h.text)
        // The move of its own commit keeps the candidates; a tap into "мама" drops them.
        h.ime.onUpdateSelection(5, 5, 7, 7, -1, -1)
        assertEquals("кк", h.strip.first())
        // The cursor now sits inside "мама", away from the commit, so the later strip touch
        // changes nothing.
        h.edit.setSelection(2); h.ime.onUpdateSelection(7, 7, 2, 2, -1, -1)
        h.touch(h.ime.strip, h.ime.strip.width * 0.35f, 10f)
        assertEquals("мама кк", h.text)
    }

    @Test
    fun pencilOpensThePanelOnViewsMadeAnew() {
        val (h, ink) = panel()
        // A configuration change makes the views anew without onFinishInputView.
        h.ime.onCreateInputView(); h.ime.onStartInputView(h.info, true)
        h.ime.onHandwriting()
        assertNull(h.ime.canvas.parent)
        // A new ink view was made for the new views, not the old one reused.
        assertNotSame(ink, h.ime.handwriting.ink)
    }

    @Test
    fun scribbleDeletesTheLastWordAndStrikeLeftIsABackspace() {
        val (h, ink) = panel()
        h.edit.setText("да нет"); h.edit.setSelection(6)
        // A zigzag from x 100 to 200 over the end of "да нет" deletes "нет" but keeps the space
        // before it.
        draw(zigzag(100f, 200f, 50f, 10f)) { ink.dispatchTouchEvent(it) }
        idle(prefs.hwLiftMs.toLong())
        assertEquals("да ", h.text)
        // A horizontal stroke drawn right to left removes one character.
        draw(line(300f, 80f, 50f, 80f)) { ink.dispatchTouchEvent(it) }
        idle(prefs.hwLiftMs.toLong())
        assertEquals("да", h.text)
    }

    @Test
    fun inlineScribbleSendsADeleteGestureToTheEditor() {
        prefs.handwritingMode = "inline"
        val h = ImeHarness()
        h.edit.setText("hello world")
        var sent: HandwritingGesture? = null
        // Wraps the editor's connection so the gesture is captured, then passed on to the editor
        // unchanged.
        val ic = object : InputConnectionWrapper(h.edit.onCreateInputConnection(EditorInfo()), false) {
            override fun performHandwritingGesture(g: HandwritingGesture, e: Executor?, c: IntConsumer?) {
                sent = g; super.performHandwritingGesture(g, e, c)
            }
        }
        // Starts input through the wrapper, so the IME talks to the editor only through it.
        h.ime.onCreateInputMethodInterface().startInput(ic, h.info)
        assertTrue(h.ime.onStartStylusHandwriting())
        // Stylus events go straight to the IME's stylus handwriting handler; no panel is involved.
        draw(zigzag(20f, 120f, 20f, 3f), MotionEvent.TOOL_TYPE_STYLUS) { h.ime.onStylusHandwritingMotionEvent(it) }
        idle(prefs.hwLiftMs.toLong())
        val area = (sent as DeleteGesture).deletionArea
        // The zigzag spans x 20 to 120 and y 20 to 20 + 7 × 3 = 41, and the deletion area must
        // cover all of it.
        assertTrue(area.contains(RectF(20f, 20f, 120f, 41f)))
        assertEquals(HandwritingGesture.GRANULARITY_WORD, (sent as DeleteGesture).granularity)
    }

    @Test
    fun onyxStylusGoesThroughTheRawPenAndTheEraserRemovesTheStroke() {
        // Set before the panel opens, so that OnyxPen.supported sees ONYX when it is first read.
        ShadowBuild.setManufacturer("ONYX")
        val (h, ink) = panel(onyx = true)
        draw(line(20f, 50f, 120f, 100f), MotionEvent.TOOL_TYPE_STYLUS) { ink.dispatchTouchEvent(it) }
        idle(0)
        assertTrue(ink.rawPenActive)
        // The raw pen path still leaves the stroke in the ink view's list.
        assertEquals(1, ink.strokes.size)
        // The eraser, before the lift delay ends, takes the first of two strokes; the one left gets its quiet window again.
        draw(line(180f, 50f, 280f, 100f), MotionEvent.TOOL_TYPE_STYLUS) { ink.dispatchTouchEvent(it) }
        // The eraser follows the first stroke's path; it removes that stroke and restarts the
        // quiet window for the stroke that is left.
        draw(line(20f, 50f, 120f, 100f), MotionEvent.TOOL_TYPE_ERASER) { ink.dispatchTouchEvent(it) }
        idle(0)
        assertEquals(1, ink.strokes.size)
        assertEquals("", h.text)
        idle(prefs.hwLiftMs + 50L)
        // Only the remaining single stroke is recognized, and it gives "й".
        assertEquals("й", h.text)
        // ⚙ leaves the panel, which ends the raw pen.
        h.tap("⚙", (ink.parent as ViewGroup).getChildAt(2) as KeyboardCanvas)
        assertFalse(ink.rawPenActive)
    }
}

/*
 * Types, shifts, long-presses, switches layouts and drags the keyboard through ImeHarness, then
 * checks the field's text, the layout id, drawn colours and prefs. Prefs written here through a
 * Prefs instance are read by each harness built afterwards. That is why some tests build a second
 * or third harness after changing a pref.
 */
package com.solvadex.voiceboard.ime

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewGroup
import com.solvadex.voiceboard.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun tapsOnTheRussianLayoutTypeAWord() {
        val h = ImeHarness()
        h.type("привет")
        assertEquals("привет", h.text)
    }

    @Test
    fun shiftOnceOrLockedAndBackspace() {
        val h = ImeHarness()
        h.tap("⇧"); h.type("да")
        h.tap("⇧"); h.tap("⇧"); h.type("нет")
        h.tap("⌫")
        // Shift once gives "Д", then "а" stays lower case. A double shift locks, giving "НЕТ", and
        // the backspace removes "Т", leaving "ДаНЕ".
        assertEquals("ДаНЕ", h.text)
        h.ime.onText("👍🏽")
        // The emoji plus its tone modifier is two code points, or four UTF-16 chars. A single
        // backspace must remove all of it.
        h.tap("⌫")
        assertEquals("ДаНЕ", h.text)
    }

    @Test
    fun einkActiveKeyLabelIsWhiteOnItsBlackFace() {
        prefs.einkMode = true
        val h = ImeHarness()
        h.tap("⇧")
        val colors = HashMap<String, Int>()
        // This Canvas subclass records, for each drawn text, the paint colour used.
        h.ime.canvas.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { colors[text] = paint.color }
        })
        assertEquals(Color.WHITE, colors["⇧"])
    }

    @Test
    fun longPressTypesAnAlternative() {
        val h = ImeHarness()
        // Holding for 600 ms makes the press long, so the typed result is the alternative "ё"
        // rather than "е".
        h.tap("е", holdMs = 600)
        assertEquals("ё", h.text)
    }

    @Test
    fun globeCyclesTheLayoutsAndIsRemembered() {
        val h = ImeHarness()
        // Four globe taps, with the layout id recorded after each one.
        val seen = (1..4).map { h.tap("🌐"); h.ime.canvas.layout.id }
        assertEquals(listOf("en", "pt", "es", "ru"), seen)
        h.tap("🌐")
        // A fifth tap wraps back to "en", and a freshly built harness also starts on "en", which
        // shows the choice is stored.
        assertEquals("en", ImeHarness().ime.canvas.layout.id)
    }

    @Test
    fun symbolPagesAndBack() {
        val h = ImeHarness()
        // "?123" opens the first symbol page, "1/2" moves to the second, and "АБВ" returns to the
        // letters.
        h.tap("?123"); h.tap("1/2")
        assertEquals("sym2", h.ime.canvas.layout.id)
        h.tap("АБВ")
        assertEquals("ru", h.ime.canvas.layout.id)
    }

    @Test
    fun emailFieldGetsTheAtKey() {
        val h = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        assertTrue("@" in h.keyLabels())
        assertTrue("," !in h.keyLabels())
        h.tap("@")
        assertEquals("@", h.text)
    }

    @Test
    fun numberRowAndHeightFollowThePrefs() {
        // This is the row count with default prefs, used as the baseline.
        val rows = ImeHarness().ime.canvas.layout.rows.size
        prefs.numberRow = true
        val h = ImeHarness()
        assertEquals(rows + 1, h.ime.canvas.layout.rows.size)
        assertTrue("1" in h.keyLabels())
        prefs.heightPct = 150
        // The third harness, built at 150 %, must be 1.5 times the height of the second one,
        // within 2 px.
        assertEquals(h.ime.canvas.measuredHeight * 1.5, ImeHarness().ime.canvas.measuredHeight.toDouble(), 2.0)
    }

    @Test
    fun floatingKeyboardIsDraggedAndTakesTouchesOnItselfOnly() {
        prefs.floating = true
        prefs.widthPct = 60
        val h = ImeHarness()
        val board = h.ime.strip.parent as ViewGroup
        val bar = board.getChildAt(0)
        // DOWN is sent at (10, 10), then MOVE and UP at (10 + dx, 10 + dy) on the drag bar.
        fun drag(dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (a, d) ->
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10f + d * dx, 10f + d * dy, 0))
        }
        drag(100f, -50f)
        // Dragging 100 px right and 50 px up gives floatX 100 and raises floatBottom by 50.
        assertEquals(100, prefs.floatX)
        assertEquals(50, prefs.floatBottom)
        // Past the top of the screen, the board stays whole on it, and a stored lift too big is applied within it.
        val screenH = h.ime.resources.displayMetrics.heightPixels
        drag(0f, -5000f)
        // A drag far above the screen is clamped, so the board's top stays at the top of the
        // screen.
        assertEquals(screenH - board.measuredHeight, prefs.floatBottom)
        prefs.floatBottom = 5000
        h.ime.applyPrefs()
        assertEquals(screenH - board.measuredHeight, (board.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        h.layout()
        val insets = InputMethodService.Insets()
        // With insets computed, only the board's own width is touchable, and that width is
        // narrower than the input view because widthPct is 60.
        h.ime.onComputeInsets(insets)
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets)
        assertEquals(board.width, insets.touchableRegion.bounds.width())
        assertTrue(board.width < h.view.width)
    }
}

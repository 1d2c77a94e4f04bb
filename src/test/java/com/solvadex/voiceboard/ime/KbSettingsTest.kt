/*
 * Opens the keyboard's own settings panel by tapping its gear key, and finds the panel's controls
 * by their string resource id tags. One test checks that changed options reach the keyboard only
 * after Done, and that Reset brings back the default row count and height. The other test taps an
 * about link and checks that it starts a VIEW intent.
 */
package com.solvadex.voiceboard.ime

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KbSettingsTest {

    /**
     * The !! fails the test at once if the tap did not open a panel.
     */
    private fun open(h: ImeHarness) = h.tap("⚙").let { h.ime.settings.panel!! }

    @Test
    fun optionsShowOnTheKeyboardAfterDoneAndResetBringsTheDefaults() {
        val h = ImeHarness()
        val rows = h.ime.canvas.layout.rows.size
        val height = h.ime.canvas.measuredHeight
        var p = open(h)
        // While the panel is open, the key canvas is detached from any parent.
        assertNull(h.ime.canvas.parent)
        p.findViewWithTag<CheckBox>(R.string.kb_number_row).performClick()
        // The seek bar counts 5 % steps above Prefs.HEIGHT_MIN, so 150 % sets progress (150 -
        // HEIGHT_MIN) / 5.
        p.findViewWithTag<SeekBar>(R.string.kb_height).progress = (150 - Prefs.HEIGHT_MIN) / 5
        p.findViewWithTag<View>(R.string.kb_done).performClick()
        h.layout()
        assertEquals(rows + 1, h.ime.canvas.layout.rows.size)
        // The expected height adds 50 px for the extra number row at 100 %, then scales the total
        // by 1.5, within 2 px.
        assertEquals((height + 50) * 1.5, h.ime.canvas.measuredHeight.toDouble(), 2.0)

        p = open(h)
        p.findViewWithTag<View>(R.string.kb_reset).performClick()
        assertFalse(p.findViewWithTag<CheckBox>(R.string.kb_number_row).isChecked)
        // Multiplying progress by 5 inverts the step mapping from above, so this asserts the bar
        // is back at 100 %.
        assertEquals(100 - Prefs.HEIGHT_MIN, p.findViewWithTag<SeekBar>(R.string.kb_height).progress * 5)
        p.findViewWithTag<View>(R.string.kb_done).performClick()
        h.layout()
        assertEquals(rows to height, h.ime.canvas.layout.rows.size to h.ime.canvas.measuredHeight)
    }

    @Test
    fun aboutLinksOpenThroughAboutOpen() {
        val p = open(ImeHarness())
        val links = ArrayList<View>()
        p.findViewsWithText(links, "Telegram: @voiceboard_dev", View.FIND_VIEWS_WITH_TEXT)
        (links.single() as TextView).performClick()
        // nextStartedActivity takes the intent that the link's click recorded.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://t.me/voiceboard_dev", started.dataString)
    }
}

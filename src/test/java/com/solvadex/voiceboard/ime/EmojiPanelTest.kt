/*
 * Tests the emoji panel opened from the 😀 key, with a shadow Paint that reports every glyph as
 * drawable. The grid's category 0 is the recent tab and categories 1 and up follow EmojiData's
 * order. Picks are typed, move to the head of the recent list and keep that order on a new
 * keyboard. Tabs in the bottom bar, paging by touch and ABC for closing the panel are also
 * covered.
 */
package com.solvadex.voiceboard.ime

import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

/** Robolectric's legacy graphics has no fonts: every emoji counts as drawable, as on a device. */
@Implements(Paint::class)
class GlyphPaint : ShadowPaint() {
    @Implementation fun hasGlyph(s: String) = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class])
class EmojiPanelTest {

    /**
     * A layout at width 320 gives the grid and bottom bar a size, so the touch coordinates land on
     * cells.
     */
    private fun open(h: ImeHarness): EmojiPanel {
        h.tap("😀")
        h.layout(320)
        return h.ime.emoji.panel!!
    }

    @Test
    fun opensOnTheFirstCategoryAndAPickLeadsTheRecentTab() {
        val h = ImeHarness()
        val p = open(h)
        // The panel takes the keyboard canvas's place, so the canvas has no parent.
        assertNull(h.ime.canvas.parent)
        assertEquals(1, p.grid.category)
        // Grid categories are shifted by one from EmojiData because index 0 is the recent tab.
        assertEquals(EmojiData.categories[0].items, p.grid.categories[1].items)
        h.touch(p.grid, 5f, 5f)
        h.touch(p.grid, 60f, 5f)
        val first = EmojiData.categories[0].items
        assertEquals(first[0] + first[1], h.text)
        // The recent list puts the last pick first.
        assertEquals(listOf(first[1], first[0]), p.grid.categories[0].items)
        // The recent tab leads, with the last pick first, also on a new keyboard.
        val again = open(ImeHarness())
        assertEquals(0, again.grid.category)
        assertEquals(first[1], again.grid.categories[0].items[0])
        // One backspace removes the whole last emoji, not half of a surrogate pair.
        h.tap("⌫", p.bottomBar)
        assertEquals(first[0], h.text)
    }

    @Test
    fun tabsPagingAndAbc() {
        val h = ImeHarness()
        val p = open(h)
        h.tap("🐻", p.bottomBar)
        // 🐻 is EmojiData's third category, hence grid index 3.
        assertEquals(3, p.grid.category)
        assertEquals("🐻 opens the animals", EmojiData.categories[2].items, p.grid.categories[3].items)
        // A touch at the grid's bottom-right corner turns to the next page of the same category.
        h.touch(p.grid, p.grid.width - 5f, p.grid.height - 5f)
        assertEquals(3 to 1, p.grid.category to p.grid.page)
        h.tap("ABC", p.bottomBar)
        assertNull(p.parent)
    }
}

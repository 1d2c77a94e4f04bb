package com.solvadex.voiceboard.ime

import android.text.InputType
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
        assertEquals("ДаНЕ", h.text)
    }

    @Test
    fun longPressTypesAnAlternative() {
        val h = ImeHarness()
        h.tap("е", holdMs = 600)
        assertEquals("ё", h.text)
    }

    @Test
    fun globeCyclesTheLayoutsAndIsRemembered() {
        val h = ImeHarness()
        val seen = (1..4).map { h.tap("🌐"); h.ime.canvas.layout.id }
        assertEquals(listOf("en", "pt", "es", "ru"), seen)
        h.tap("🌐")
        assertEquals("en", ImeHarness().ime.canvas.layout.id)
    }

    @Test
    fun symbolPagesAndBack() {
        val h = ImeHarness()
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
    }

    @Test
    fun numberRowAndHeightFollowThePrefs() {
        val rows = ImeHarness().ime.canvas.layout.rows.size
        prefs.numberRow = true
        val h = ImeHarness()
        assertEquals(rows + 1, h.ime.canvas.layout.rows.size)
        assertTrue("1" in h.keyLabels())
        prefs.heightPct = 150
        assertEquals(h.ime.canvas.measuredHeight * 1.5, ImeHarness().ime.canvas.measuredHeight.toDouble(), 2.0)
    }
}

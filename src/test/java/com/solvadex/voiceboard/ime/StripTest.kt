/*
 * Checks the suggestion strip over a settled ImeHarness: prefix completions, next-word
 * predictions, picked corrections, and email address completion. It also checks what the UserDict
 * and EmailMemory singletons learn, or do not learn, from each kind of field. Both singletons are
 * cleared before each test so that earlier learning does not change the results.
 */
package com.solvadex.voiceboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.core.EmailMemory
import com.solvadex.voiceboard.core.Prefs
import com.solvadex.voiceboard.core.UserDict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StripTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Before
    fun clear() {
        UserDict.clearForTest()
        EmailMemory.clearForTest()
    }

    /**
     * Each harness waits for its dictionary and model loads before any typing, so the strip has
     * words.
     */
    private fun ready(inputType: Int = InputType.TYPE_CLASS_TEXT) = ImeHarness(inputType).also { it.settle() }

    @Test
    fun aPrefixIsCompletedFromTheDictionaryUnlessSuggestionsAreOff() {
        val h = ready()
        h.type("приве")
        assertEquals("привет", h.strip.first())
        h.pick("привет")
        // Picking replaces the typed prefix and adds a space.
        assertEquals("привет ", h.text)
        prefs.suggestions = false
        h.type("спас")
        // The pref is changed after the harness is built, so the strip reads it while typing.
        assertEquals(emptyList<String>(), h.strip)
    }

    @Test
    fun afterASpaceTheModelAndTheUsersPairsPredict() {
        val h = ready()
        h.type("привет друг привет ")
        // The failure message prints the strip. The strip must hold model predictions together
        // with "друг", the user's own pair after "привет".
        assertTrue(h.strip.toString(), h.strip.containsAll(listOf("как", "я", "друг")))
        h.pick("друг")
        assertEquals("привет друг привет друг ", h.text)
        // The pick records "привет" → "друг" as a learnt pair.
        assertEquals(listOf("друг"), UserDict.nextsFor("привет", false, "ru", "", 1))
    }

    @Test
    fun aCorrectionPickedTwiceKeepsItsCommaAndFixesText() {
        val h = ready()
        // Each round types the misspelling with a comma after it and picks the correction. The
        // comma stays after the corrected word, giving "привет, привет, ".
        repeat(2) { h.type("првиет,"); h.pick("привет") }
        assertEquals("привет, привет, ", h.text)
        // After two picks, fixText corrects both words and keeps the first one's capital.
        assertEquals("Привет, привет", UserDict.fixText("Првиет, првиет", "ru"))
    }

    @Test
    fun nothingIsLearntInAPasswordField() {
        // The field is a password variation, so nothing typed or picked may be stored.
        val h = ready(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        h.type("првиет"); h.pick("привет")
        h.type("как дела ")
        assertTrue(UserDict.all("ru").isEmpty())
        assertEquals(0, UserDict.pairCount())
        assertEquals(emptyList<String>(), UserDict.fixesFor("првиет", "ru"))
    }

    @Test
    fun anEmailFieldCompletesLearnsAndForgetsAddresses() {
        prefs.layoutId = "en"
        val email = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val h = ready(email)
        h.type("anna")
        // In an email field a bare name first offers "@", then a full domain.
        assertEquals(listOf("@", "@gmail.com"), h.strip.take(2))
        h.pick("@gmail.com")
        assertEquals("anna@gmail.com", h.text)
        assertTrue(UserDict.all("en").isEmpty())
        // Finishing input is what stores the typed address.
        h.ime.onFinishInput()
        assertEquals(listOf("anna@gmail.com"), EmailMemory.ranked())

        val g = ready(email)
        g.type("an")
        assertEquals("anna@gmail.com", g.strip.first())
        val s = g.ime.strip
        // Long-picking the stored address forgets it, and the strip then shows only the
        // email_forgotten message.
        assertTrue(s.longPickable(0))
        s.onLongPick!!(0, g.strip.first())
        assertEquals(emptyList<String>(), EmailMemory.ranked())
        assertEquals(listOf(g.ime.getString(R.string.email_forgotten)), g.strip)

        // Input moves on to a password field without the keys shown: its end learns nothing.
        val pw = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        // The connection is made with a fresh EditorInfo, but the service is given the password
        // info.
        g.ime.onCreateInputMethodInterface().startInput(g.edit.onCreateInputConnection(EditorInfo()), pw)
        g.edit.setText("p@ss.word")
        g.ime.onFinishInput()
        assertEquals(emptyList<String>(), EmailMemory.ranked())
    }
}

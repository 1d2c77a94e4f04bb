/*
 * Swipes Russian words across the keyboard through ImeHarness, then checks the typed text, the
 * strip's alternatives, and the lines that SwipeLog appends to its file. SwipeLog writes on its
 * own thread, so log polls until the expected lines appear. A second test turns swipe off and
 * checks that a gesture then acts as a single tap.
 */
package com.solvadex.voiceboard.ime

import com.solvadex.voiceboard.core.Prefs
import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.swipe.SwipeLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SwipeTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Before
    fun clear() = UserDict.clearForTest()

    private fun logLines(): List<String> {
        // Reflection reads SwipeLog's private static file field. A file that does not exist yet
        // gives no lines.
        val f = SwipeLog::class.java.getDeclaredField("file").apply { isAccessible = true }.get(null) as File
        return if (f.isFile) f.readLines() else emptyList()
    }

    /** The [n] lines written after the first [from] ones, once they are there (SwipeLog writes on its own thread). */
    private fun log(from: Int, n: Int): List<String> {
        // Polls up to 100 times, 20 ms apart, for about 2 s in total. If the lines never all
        // arrive, it returns whatever lies past from.
        repeat(100) { logLines().let { if (it.size >= from + n) return it.drop(from).take(n) }; Thread.sleep(20) }
        return logLines().drop(from)
    }

    @Test
    fun aGestureTypesTheWordAndAPickedAlternativeReplacesItAndIsLogged() {
        val h = ImeHarness().also { it.settle() }
        val from = logLines().size
        h.swipe("день")
        h.swipe("привет")
        assertEquals("день привет", h.text)
        assertTrue(h.strip.toString(), "проект" in h.strip)
        h.pick("проект")
        assertEquals("день проект ", h.text)
        // Three lines follow: the first is skipped, then a gesture line "G" and a pick line "F".
        val (_, g, f) = log(from, 3)
        // The gesture line ends with the candidates joined by '/' and then the word that was
        // typed.
        assertTrue(g, g.startsWith("G\t") && g.endsWith("\tпривет/проект\tпривет"))
        assertTrue(f, f.startsWith("F\t") && f.endsWith("\tпроект"))
    }

    @Test
    fun withSwipeOffTheGestureIsATap() {
        prefs.swipeEnabled = false
        val h = ImeHarness().also { it.settle() }
        h.swipe("привет")
        // With swipe off, only the key under the DOWN event, "п", is typed.
        assertEquals("п", h.text)
    }
}

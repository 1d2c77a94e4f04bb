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

    /** The log's lines once [n] of them are written (SwipeLog writes on its own thread). */
    private fun log(n: Int): List<String> {
        val f = SwipeLog::class.java.getDeclaredField("file").apply { isAccessible = true }.get(null) as File
        repeat(100) { if (f.isFile && f.readLines().size >= n) return f.readLines().takeLast(n); Thread.sleep(20) }
        return f.readLines()
    }

    @Test
    fun aGestureTypesTheWordAndAPickedAlternativeReplacesItAndIsLogged() {
        val h = ImeHarness().also { it.settle() }
        h.swipe("день")
        h.swipe("привет")
        assertEquals("день привет", h.text)
        assertTrue(h.strip.toString(), "проект" in h.strip)
        h.pick("проект")
        assertEquals("день проект ", h.text)
        val (g, f) = log(2)
        assertTrue(g, g.startsWith("G\t") && g.endsWith("\tпривет/проект\tпривет"))
        assertTrue(f, f.startsWith("F\t") && f.endsWith("\tпроект"))
    }

    @Test
    fun withSwipeOffTheGestureIsATap() {
        prefs.swipeEnabled = false
        val h = ImeHarness().also { it.settle() }
        h.swipe("привет")
        assertEquals("п", h.text)
    }
}

package com.solvadex.voiceboard.core

import com.solvadex.voiceboard.swipe.SwipeLog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogFilesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The file a log object writes to, as its init set it. */
    private fun fileOf(log: Any): File =
        log.javaClass.getDeclaredField("file").apply { isAccessible = true }.get(log) as File

    /** Fills [f] past [cap], writes one more line and waits until it stands at the end. */
    private fun trimmed(f: File, cap: Int, write: () -> Unit, last: String) {
        f.writeText("строка журнала\n".repeat(cap / 28 + 100))
        val before = f.length()
        write()
        val until = System.currentTimeMillis() + 10_000
        while (!f.readText().endsWith(last) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(f.readText().endsWith(last))
        assertTrue(f.length() < before * 0.6)
        assertTrue(f.readText().startsWith("строка журнала\n"))
    }

    @Test
    fun diagAndSwipeLogKeepTheirRecentHalfPastTheCap() {
        Diag.init(app, "diag_test.log")
        trimmed(fileOf(Diag), 307_200, { Diag.i("последняя") }, "последняя\n")
        SwipeLog.init(app)
        trimmed(fileOf(SwipeLog), 2 shl 20, { SwipeLog.fix("слово") }, "\tслово\n")
    }
}

/*
 * Exercises model downloads against a local HTTP server that can hold each request on a latch or
 * cut a reply short. One test checks that ModelStore resumes after a cut, with its progress steps,
 * its readiness and the test wav fetch. Two others drive the settings row through ModelDownloads:
 * progress, ready, delete and cancel. The last launches SettingsActivity with self-test extras, so
 * that it decodes a fixture wav both whole and through VAD.
 */
package com.solvadex.voiceboard.asr

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.ui.SettingsActivity
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AsrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ModelStore(app)
    /**
     * Every served file is this same 300 000-byte body, so each file's size and each progress step
     * is body.size.
     */
    private val body = ByteArray(300_000) { it.toByte() }
    private val hits = ConcurrentHashMap<String, Int>()
    /** Names whose answer stops half-way (a chunked reply cut short). */
    private val cut = ConcurrentHashMap.newKeySet<String>()
    /**
     * Volatile because the server's handler thread reads it while a test swaps in a shut latch; a
     * count of 0 lets requests through at once.
     */
    @Volatile private var gate = CountDownLatch(0)
    /**
     * Loopback with port 0 takes a free port, which the spec's URLs read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val name = ex.requestURI.path.substring(1)
            // Request counts per file name, used to prove which files were fetched again.
            hits.merge(name, 1, Int::plus)
            // A shut gate keeps the download in progress until the test opens it.
            gate.await()
            // A length of 0 means a chunked reply. A cut name sends half the body and then throws
            // instead of closing, so the client never gets a complete stream.
            ex.sendResponseHeaders(200, if (name in cut) 0 else body.size.toLong())
            ex.responseBody.write(body, 0, if (name in cut) body.size / 2 else body.size)
            ex.responseBody.flush()
            if (name in cut) throw IOException("cut")
            ex.close()
        }
        start()
    }

    /** The second model with every file served by the local server. */
    private val spec = AsrSpec.MULTI.copy(files = AsrSpec.MULTI.files.map {
        // The MULTI spec copy keeps its file names and id, but every URL points to this server and
        // every size is body.size.
        AsrFile(it.name, "http://127.0.0.1:${server.address.port}/${it.name}", body.size.toLong())
    }, testWav = AsrFile("t.wav", "http://127.0.0.1:${server.address.port}/t.wav", body.size.toLong()))

    /**
     * Stops the server at once, without waiting for open exchanges.
     */
    @After
    fun tearDown() = server.stop(0)

    /**
     * The row for MULTI sits at the same index in modelsBox as MULTI does in AsrSpec.all.
     */
    private fun row(a: SettingsActivity) =
        a.findViewById<LinearLayout>(R.id.modelsBox).getChildAt(AsrSpec.all.indexOf(AsrSpec.MULTI)) as LinearLayout
    /**
     * The row's fourth child holds the buttons: index 0 is download/cancel and 1 is delete, as the
     * tests use them.
     */
    private fun button(a: SettingsActivity, i: Int) = (row(a).getChildAt(3) as LinearLayout).getChildAt(i) as Button

    @Test
    fun storeResumesAfterACutWithProgressAndReadiness() {
        val last = spec.files.last().name
        cut += last
        val seen = ArrayList<Long>()
        // The callback's total is spec.totalBytes on every call, so the assertion runs on each
        // progress step.
        assertTrue(store.download(spec, { done, total -> assertEquals(spec.totalBytes, total); seen += done }).isFailure)
        assertFalse(store.isReady(spec))
        // The cut file's half-received bytes are not counted, so exactly one body is missing from
        // the total.
        assertEquals(spec.totalBytes - body.size, store.downloadedBytes(spec))

        cut.clear()
        seen.clear()
        assertTrue(store.download(spec, { done, _ -> seen += done }).isSuccess)
        // The resumed run still reports one cumulative step per file, skipped ones included, e.g.
        // 300 000, 600 000 and so on.
        assertEquals(listOf(1L, 2L, 3L, 4L).map { it * body.size }, seen)
        // Only the cut file is requested a second time; the others are fetched once in all.
        assertEquals(spec.files.associate { it.name to if (it.name == last) 2 else 1 }, hits)
        // The original MULTI spec, which differs only in URLs, counts as ready, so readiness does
        // not depend on where the files came from.
        assertTrue(store.isReady(AsrSpec.MULTI))

        // the reference wav: a cut one is fetched again
        cut += "t.wav"
        assertTrue(store.downloadTestWav(spec).isFailure)
        cut.clear()
        // The cut wav is fetched again in full, not kept as half a file.
        assertEquals(body.size.toLong(), store.downloadTestWav(spec).getOrThrow().length())
    }

    @Test
    fun settingsRowShowsProgressThenReadyAndDeletes() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Shut before the start, so the request blocks and the row stays in its downloading state.
        gate = CountDownLatch(1)
        ModelDownloads.start(app, spec)
        // Runs the main looper so the row picks up the progress entry.
        shadowOf(Looper.getMainLooper()).idle()
        // The row's third child, the progress part, is only shown while a download runs.
        assertEquals(View.VISIBLE, row(a).getChildAt(2).visibility)
        assertEquals(a.getString(R.string.model_cancel), button(a, 0).text)
        assertFalse(button(a, 1).isEnabled)

        gate.countDown()
        // Waits until the progress entry is gone and delete is enabled, i.e. the row has redrawn
        // for a finished model.
        AsrFixtures.waitFor { ModelDownloads.progress(spec.id) == null && button(a, 1).isEnabled }
        assertTrue((row(a).getChildAt(1) as TextView).text.startsWith(a.getString(R.string.model_ready)))
        assertFalse(button(a, 0).isEnabled)

        // Delete removes the files, so the model is no longer ready and download is enabled again.
        button(a, 1).performClick()
        assertFalse(store.isReady(AsrSpec.MULTI))
        assertTrue(button(a, 0).isEnabled)
    }

    @Test
    fun cancelFromTheRowLeavesNoEntry() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        gate = CountDownLatch(1)
        ModelDownloads.start(app, spec)
        // Cancel is pressed while the request is still blocked; the gate opens only afterwards, so
        // the transfer ends by cancellation.
        button(a, 0).performClick()
        gate.countDown()
        AsrFixtures.waitFor { button(a, 0).text == a.getString(R.string.model_download) }
        assertNull(ModelDownloads.progress(spec.id))
        assertFalse(store.isReady(spec))
        assertEquals(a.getString(R.string.model_download), button(a, 0).text)
    }

    @Test
    fun selftestExtrasDecodeAWavWholeAndThroughVad() {
        // Bound first, so that the activity's ASR client finds the service.
        val service = AsrFixtures.bindService()
        AsrFixtures.model(app, AsrSpec.MULTI)
        // Amplitudes 0.25 then 0.3 give the fixture words маша, then привет.
        val wav = AsrFixtures.wav(File(app.cacheDir, "t.wav"), AsrFixtures.speech(0.25f, 0.3f))
        // Once with the whole wav decoded in one piece and once through VAD; both passes must
        // yield the same final text.
        for (vad in listOf(false, true)) {
            val a = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)
                .putExtra("selftest", true).putExtra("model", AsrSpec.MULTI.id).putExtra("wav", wav.path)
                .putExtra("vad", vad).putExtra("hotwords", "Маша")).setup().get()
            val log = a.findViewById<TextView>(R.id.log)
            // The log's closing line marks the end of the self-test run.
            AsrFixtures.waitFor { log.text.endsWith("диктовка завершена") }
            assertTrue(log.text.toString(), Regex("ФИНАЛ за \\d+ мс: маша привет\n").containsMatchIn(log.text))
        }
        service.destroy()
    }
}

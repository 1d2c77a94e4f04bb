package com.solvadex.voiceboard.asr

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads model files into app-private storage and tracks which models are fully on
 * disk. HttpURLConnection follows redirects automatically.
 */
class ModelStore(val context: Context) {

    private val root = File(context.filesDir, "models")

    fun dir(spec: AsrSpec): File = File(root, spec.id)

    fun isReady(spec: AsrSpec): Boolean {
        val d = dir(spec)
        if (!d.isDirectory) return false
        if (!spec.files.all { File(d, it.name).isFile }) return false
        // Once the marker exists, sizes are no longer checked.
        if (marker(spec).isFile) return true
        // A file counts as present at 95% of its declared size: 100 000 000 declared passes at 95
        // 000 000 bytes.
        val complete = spec.files.all { File(d, it.name).length() >= it.bytes * 0.95 }
        if (complete) markComplete(spec)
        return complete
    }

    private fun marker(spec: AsrSpec) = File(dir(spec), ".complete")
    private fun markComplete(spec: AsrSpec) {
        // A failed marker write is ignored; the next isReady call rechecks sizes and retries it.
        runCatching { marker(spec).writeText(spec.files.joinToString("\n") { it.name }) }
    }

    fun downloadedBytes(spec: AsrSpec): Long =
        spec.files.sumOf { File(dir(spec), it.name).let { f -> if (f.isFile) f.length() else 0L } }

    fun delete(spec: AsrSpec) { dir(spec).deleteRecursively() }

    fun path(spec: AsrSpec, name: String): String = File(dir(spec), name).absolutePath

    /**
     * Fetch every missing/short file, reporting progress across ALL the spec's files and
     * failing with an InterruptedException if [isCancelled] becomes true. Files are
     * written to `<name>.part` and renamed on success.
     */
    fun download(
        spec: AsrSpec,
        onProgress: (done: Long, total: Long) -> Unit,
        isCancelled: () -> Boolean = { false },
    ): Result<Unit> = runCatching {
        val d = dir(spec); d.mkdirs()
        val total = spec.totalBytes
        var doneBefore = 0L                  // bytes fully handled so far across files
        for (f in spec.files) {
            val target = File(d, f.name)
            // Uses the same 95% rule as isReady; skipped files add their actual length to
            // progress.
            if (target.isFile && target.length() >= f.bytes * 0.95) {
                doneBefore += target.length(); onProgress(doneBefore, total); continue
            }
            val part = File(d, "${f.name}.part")
            // Any earlier partial data is discarded, so an interrupted file restarts from byte
            // zero.
            part.delete()                                      // clean slate (no Range resume)
            val conn = (URL(f.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000; readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Voiceboard/1.0")
            }
            conn.inputStream.use { ins ->
                part.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var got = 0L
                    var lastTick = 0L
                    while (true) {
                        // Checked before every read, so cancellation takes effect within one
                        // buffer; the .part file is left for the next run to delete.
                        if (isCancelled()) throw InterruptedException("отменено")
                        val n = ins.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); got += n
                        if (got - lastTick > 1_000_000) { lastTick = got; onProgress(doneBefore + got, total) }
                    }
                    doneBefore += got
                }
            }
            conn.disconnect()
            // The target name only appears after the whole stream is written, so isReady never
            // sees a half-written file.
            if (!part.renameTo(target)) error("не удалось переименовать ${part.name}")
            onProgress(doneBefore, total)
            Log.i(TAG, "скачан ${f.name}: ${target.length()} Б")
        }
        // Written only after every file succeeded; any exception above skips it.
        markComplete(spec)
    }

    // --- test WAV ---
    fun testWav(spec: AsrSpec): File = File(dir(spec), spec.testWav.name)

    fun downloadTestWav(spec: AsrSpec): Result<File> = runCatching {
        val out = testWav(spec)
        // Files of 1000 bytes or less are treated as incomplete and fetched again.
        if (out.isFile && out.length() > 1000) return@runCatching out
        dir(spec).mkdirs()
        // Written to .part and renamed, as model files are, so a cut download is not kept as the file.
        val part = File(dir(spec), "${out.name}.part")
        URL(spec.testWav.url).openStream().use { ins -> part.outputStream().use { o -> ins.copyTo(o) } }
        if (!part.renameTo(out)) error("не удалось переименовать ${part.name}")
        out
    }

    companion object {
        private const val TAG = "Voiceboard"
    }
}

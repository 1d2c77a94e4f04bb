package com.solvadex.voiceboard.swipe

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * Append-only swipe log: one TSV line per gesture (the full trajectory) and per manual correction.
 * All writes happen on one background thread; the file is trimmed to the recent half when it passes
 * [MAX_BYTES].
 */
object SwipeLog {
    private const val TAG = "Voiceboard"
    /**
     * 2L shl 20 is 2,097,152 bytes.
     */
    private const val MAX_BYTES = 2L shl 20 // 2 MB
    @Volatile
    private var file: File? = null
    /**
     * One thread writes every line in call order, so a trim never overlaps an append.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        if (file == null) {
            file = File(context.filesDir, "swipelog.tsv")
        }
    }

    fun gesture(lang: String, keys: SwipeDecoder.KeyMap, pts: FloatArray, count: Int, candidates: List<String>, chosen: String) {
        // Calls made before init are dropped.
        val f = file ?: return
        val sb = StringBuilder(count * 10 + 400)
        sb.append("G\t").append(System.currentTimeMillis()).append('\t').append(lang).append('\t')
            .append(keys.keyWidth.toInt()).append('\t').append(keys.keyHeight.toInt()).append('\t')
        for (ch in keys.keys().sorted()) {
            sb.append(ch).append(':').append(keys.x(ch).toInt()).append(',').append(keys.y(ch).toInt()).append(';')
        }
        sb.append('\t')
        for (i in 0 until count) {
            sb.append(pts[i * 2].toInt()).append(',').append(pts[i * 2 + 1].toInt()).append(';')
        }
        sb.append('\t').append(candidates.joinToString("/")).append('\t').append(chosen).append('\n')
        // The line is built on the calling thread, so later changes to pts or candidates cannot
        // alter the record.
        val line = sb.toString()
        io.execute { append(f, line) }
    }

    fun fix(word: String) {
        val f = file ?: return
        val line = "F\t${System.currentTimeMillis()}\t$word\n"
        io.execute { append(f, line) }
    }

    private fun append(f: File, line: String) {
        runCatching {
            if (f.length() > MAX_BYTES) {
                // Keep the most recent half: drop the oldest lines from the file.
                val text = f.readText()
                // Cut at the first newline at or after the midpoint so the kept text starts on a
                // whole line; with no such newline the file stays untrimmed.
                val cut = text.indexOf('\n', text.length / 2)
                if (cut > 0) f.writeText(text.substring(cut + 1))
            }
            f.appendText(line)
        }.onFailure { Log.w(TAG, "swipelog", it) }
    }
}

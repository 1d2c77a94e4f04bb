package com.solvadex.voiceboard.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Диагностика: сообщения идут в logcat и в файл в filesDir (по умолчанию diag.log).
 * Файл пишется фоновым потоком best-effort.
 */
object Diag {
    private const val MAX_BYTES = 307_200L            // 300 КБ
    private const val TAG = "Voiceboard"

    @Volatile private var file: File? = null
    /**
     * One thread keeps writes in call order, so trimming and appending never interleave.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val fmt = SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.ROOT)

    fun init(context: Context, name: String = "diag.log") {
        if (file == null) file = File(context.applicationContext.filesDir, name)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
        // Before init, messages reach logcat only.
        val f = file ?: return
        val line = "${synchronized(fmt) { fmt.format(Date()) }} $msg\n"
        io.execute {
            runCatching {
                if (f.length() > MAX_BYTES) {
                    // оставляем вторую половину файла, начиная с границы строки
                    val all = f.readText(Charsets.UTF_8)
                    // Keeps the text after the first newline past the midpoint; with no such
                    // newline the file is left as is.
                    val cut = all.indexOf('\n', all.length / 2)
                    if (cut > 0) f.writeText(all.substring(cut + 1), Charsets.UTF_8)
                }
                f.appendText(line, Charsets.UTF_8)
            }
        }
    }
}

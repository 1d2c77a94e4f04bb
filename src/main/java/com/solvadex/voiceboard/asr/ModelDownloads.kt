package com.solvadex.voiceboard.asr

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide download manager for ASR model files. Downloads run on a background pool.
 * State is published both to polling ([progress], [isDownloading]) and to [Listener]s for
 * live UI updates; listeners are told which model changed.
 */
object ModelDownloads {

    /** done/total bytes for one model, plus an error message if the download failed. */
    data class Progress(val done: Long, val total: Long, val error: String? = null) {
        /**
         * Multiplies before dividing so integer math keeps precision: 50 of 200 bytes gives 25; a
         * zero or unknown total gives 0.
         */
        val percent: Int get() = if (total > 0) (done * 100 / total).toInt() else 0
    }

    fun interface Listener { fun onChanged(id: String) }

    /**
     * At most two models download at once; further jobs wait in the queue.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val active = ConcurrentHashMap<String, Progress>()
    private val cancelled = ConcurrentHashMap<String, Boolean>()
    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /**
     * A failed entry stays in the map but does not count as downloading, so start can retry it.
     */
    fun isDownloading(id: String): Boolean =
        active.containsKey(id) && active[id]?.error == null

    fun progress(id: String): Progress? = active[id]

    /** Start (or resume) downloading [spec] unless it's already in flight, where a cancel that
     *  the job has not seen yet is taken back. The job runs with the application context. */
    fun start(context: Context, spec: AsrSpec) {
        if (isDownloading(spec.id)) { cancelled.remove(spec.id); return }
        val store = ModelStore(context.applicationContext)
        // Clears a cancel flag left from an earlier run so the new job is not aborted on its first
        // read.
        cancelled.remove(spec.id)
        // Seeds progress with bytes already on disk so the UI shows partial state before the first
        // callback.
        active[spec.id] = Progress(store.downloadedBytes(spec), spec.totalBytes)
        notify(spec.id)
        io.execute {
            val res = store.download(
                spec,
                { done, total ->
                    active[spec.id] = Progress(done, total)
                    notify(spec.id)
                },
                { cancelled[spec.id] == true },
            )
            val err = res.exceptionOrNull()
            // A user cancel is reported like success, with no entry left, rather than as an error.
            if (err == null) active.remove(spec.id)        // success
            else if (cancelled[spec.id] == true) active.remove(spec.id)  // user cancel
            else active[spec.id] = Progress(store.downloadedBytes(spec), spec.totalBytes,
                err.message ?: "ошибка")                   // failure keeps the downloaded byte count + the reason
            notify(spec.id)
        }
    }

    /** Request cooperative cancellation; fully downloaded files stay on disk. */
    fun cancel(id: String) { cancelled[id] = true }

    /**
     * Only removes failed entries; an in-flight download is left alone.
     */
    fun clearError(id: String) { if (active[id]?.error != null) active.remove(id) }

    /**
     * Posted to the main looper, so listeners always run on the UI thread, including calls from
     * pool threads.
     */
    private fun notify(id: String) { main.post { listeners.forEach { it.onChanged(id) } } }
}

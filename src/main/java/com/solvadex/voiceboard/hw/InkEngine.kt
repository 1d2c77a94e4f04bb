/*
 * Manages ML Kit Digital Ink recognition models per language id. It resolves each id to a model,
 * tracks the model's download state in concurrent maps, and caches one recognizer client per id.
 * refresh, download and delete query or change models through RemoteModelManager asynchronously,
 * record READY, ABSENT, DOWNLOADING or ERROR, and post a change notice to listeners on the main
 * thread. recognize turns InkStroke lists into an Ink, runs the language recognizer and optionally
 * the emoji recognizer, and merges their candidates once every started task has finished.
 */
package com.solvadex.voiceboard.hw

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * ML Kit Digital Ink — распознавание рукописного ввода, по модели на язык.
 *
 * Модели качаются по требованию через [RemoteModelManager]; состояние скачиваний
 * проверяется через сервис ([refresh]).
 *
 * Эмодзи тоже рукописно: модель `zxx-Zsye-x-emoji`.
 */
object InkEngine {

    private const val TAG = "Voiceboard"
    const val EMOJI = "emoji"

    /** Ids → model tags. */
    val MODELS: Map<String, String> = linkedMapOf(
        "ru" to "ru",
        "en" to "en-US",
        "pt" to "pt-BR",
        "es" to "es-ES",
        EMOJI to "zxx-Zsye-x-emoji",
    )

    /** Качать отсутствующие модели автоматически при [refresh] (только по Wi‑Fi). */
    @Volatile var autoDownload: Boolean = false

    enum class Status { UNKNOWN, ABSENT, DOWNLOADING, READY, ERROR }

    interface Listener { fun onModelsChanged() }

    private val main = Handler(Looper.getMainLooper())
    private val manager by lazy { RemoteModelManager.getInstance() }
    private val models = ConcurrentHashMap<String, DigitalInkRecognitionModel>()
    private val clients = ConcurrentHashMap<String, DigitalInkRecognizer>()
    /**
     * A missing key reads as UNKNOWN through status(). recognize treats UNKNOWN as worth trying.
     */
    private val status = ConcurrentHashMap<String, Status>()
    private val errors = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }
    /**
     * Posting to the main looper runs listeners on the UI thread whatever thread the task
     * callbacks use.
     */
    private fun notifyChanged() = main.post { listeners.forEach { it.onModelsChanged() } }

    /**
     * Builds the model lazily and caches it. It returns null, caching nothing, when the id is
     * unknown or the tag yields no identifier, whether fromLanguageTag returns null or throws.
     */
    private fun model(id: String): DigitalInkRecognitionModel? = models[id] ?: run {
        val tag = MODELS[id] ?: return null
        val identifier = try {
            DigitalInkRecognitionModelIdentifier.fromLanguageTag(tag)
        } catch (e: Exception) {
            Log.w(TAG, "ink model tag $tag", e)
            null
        } ?: return null
        DigitalInkRecognitionModel.builder(identifier).build().also { models[id] = it }
    }

    fun status(id: String): Status = status[id] ?: Status.UNKNOWN
    fun error(id: String): String? = errors[id]
    fun isReady(id: String) = status(id) == Status.READY

    /** Проверяет состояние скачанных моделей через сервис. */
    fun refresh() {
        for (id in MODELS.keys) {
            // Ids already downloading are skipped. The success handler re-checks the same
            // condition because a download may start while the query is in flight.
            if (status(id) == Status.DOWNLOADING) continue
            val mdl = model(id) ?: continue
            manager.isModelDownloaded(mdl)
                .addOnSuccessListener { done ->
                    if (status(id) != Status.DOWNLOADING) {
                        status[id] = if (done) Status.READY else Status.ABSENT
                    }
                    notifyChanged()
                    // This fires only when this check has just set ABSENT, and it always requires
                    // Wi‑Fi. For example, an absent en model with autoDownload on starts
                    // download("en", wifiOnly = true).
                    if (!done && autoDownload && status(id) == Status.ABSENT) {
                        download(id, wifiOnly = true)
                    }
                }
                .addOnFailureListener { e ->
                    status[id] = Status.ERROR
                    errors[id] = e.message ?: "?"
                    notifyChanged()
                }
        }
    }

    fun download(id: String, wifiOnly: Boolean = false) {
        val mdl = model(id) ?: return
        // Prevents duplicate downloads. The model is resolved first, so an unknown id never gets a
        // DOWNLOADING status.
        if (status(id) == Status.DOWNLOADING) return
        status[id] = Status.DOWNLOADING
        // Clearing the old message means error() describes only the latest failure.
        errors.remove(id)
        notifyChanged()
        val cond = DownloadConditions.Builder().apply {
            if (wifiOnly) requireWifi()
        }.build()
        manager.download(mdl, cond)
            .addOnSuccessListener {
                status[id] = Status.READY
                notifyChanged()
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "ink model $id download failed", e)
                status[id] = Status.ERROR
                errors[id] = e.message ?: "ошибка"
                notifyChanged()
            }
    }

    fun delete(id: String) {
        val mdl = model(id) ?: return
        // The cached client is closed and dropped before deletion, so a later recognize builds a
        // fresh one through client().
        clients.remove(id)?.close()
        manager.deleteDownloadedModel(mdl)
            .addOnSuccessListener { status[id] = Status.ABSENT; notifyChanged() }
            .addOnFailureListener { e ->
                status[id] = Status.ERROR
                errors[id] = e.message ?: "ошибка"
                notifyChanged()
            }
    }

    /**
     * Creates one recognizer per id on first use and reuses it until delete or close removes it.
     */
    private fun client(id: String): DigitalInkRecognizer? = clients[id] ?: run {
        val mdl = model(id) ?: return null
        DigitalInkRecognition.getClient(
            DigitalInkRecognizerOptions.builder(mdl).build()
        ).also { clients[id] = it }
    }

    class Candidate(val text: String, val emoji: Boolean)

    /**
     * Copies each point's x, y and t unchanged and keeps stroke order. An empty list yields an Ink
     * with no strokes.
     */
    private fun toInk(strokes: List<InkStroke>): Ink {
        val b = Ink.builder()
        strokes.forEach { s ->
            val sb = Ink.Stroke.builder()
            s.points.forEach { sb.addPoint(Ink.Point.create(it.x, it.y, it.t)) }
            b.addStroke(sb.build())
        }
        return b.build()
    }

    /**
     * Распознаёт написанное. [withEmoji] — добавить эмодзи-кандидатов,
     * [emojiFirst] — поставить их перед текстовыми.
     */
    fun recognize(
        strokes: List<InkStroke>,
        lang: String,
        preContext: String,
        areaW: Float,
        areaH: Float,
        withEmoji: Boolean,
        emojiFirst: Boolean,
        onResult: (List<Candidate>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val ink = toInk(strokes)
        // Only the last 20 characters of preceding text are passed as context. The writing area is
        // given in the same units as the stroke points.
        val ctx = RecognitionContext.builder()
            .setPreContext(preContext.takeLast(20))
            .setWritingArea(WritingArea(areaW, areaH))
            .build()
        val text = ArrayList<Candidate>()
        val emoji = ArrayList<Candidate>()
        // Counts the recognizer tasks still outstanding. done() decrements it and answers only
        // when it reaches zero, so with both clients the result waits for the slower task.
        var pending = 0
        var failure: String? = null

        fun done() {
            if (--pending > 0) return
            val merged = if (emojiFirst) emoji + text else text + emoji
            val f = failure
            // An error is reported only when no candidates were gathered. For example, if text
            // recognition fails but emoji returns two candidates, onResult receives those two.
            if (merged.isEmpty() && f != null) onError(f) else onResult(merged)
        }

        // The text model is tried only when its status is READY or UNKNOWN, so ABSENT, DOWNLOADING
        // and ERROR skip it. The emoji model uses the same test through usable().
        val textClient =
            if (status(lang).let { it == Status.READY || it == Status.UNKNOWN })
                client(lang) else null
        val emojiClient = if (withEmoji && usable(EMOJI)) client(EMOJI) else null

        // With neither client available, the error callback runs synchronously and no task is
        // started.
        if (textClient == null && emojiClient == null) {
            onError(if (status(lang) == Status.DOWNLOADING) "модель качается…"
            else "модель не скачана")
            return
        }
        if (textClient != null) {
            pending++
            textClient.recognize(ink, ctx)
                .addOnSuccessListener { r ->
                    r.candidates.take(6).forEach { text.add(Candidate(it.text, false)) }
                    done()
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "ink recognize $lang", e)
                    // Messages that mention "not downloaded" or "model" map to the not-downloaded
                    // text. Any other message passes through unchanged.
                    failure = when {
                        e.message?.contains("not downloaded", true) == true -> "модель не скачана"
                        e.message?.contains("model", true) == true -> "модель не скачана"
                        else -> e.message ?: "ошибка"
                    }
                    // A failure while the status is still UNKNOWN triggers refresh, so the real
                    // state is known on the next attempt.
                    if (status(lang) == Status.UNKNOWN) refresh()
                    done()
                }
        }
        // Takes 5 raw candidates when emoji lead the list and 3 otherwise, before filtering, so
        // fewer may survive. The excluded range 0x1F1E6..0x1F1FF holds the regional indicator
        // symbols that pair up into flags.
        if (emojiClient != null) {
            pending++
            emojiClient.recognize(ink)
                .addOnSuccessListener { r ->
                    // только эмодзи: без букв/цифр и без флагов
                    r.candidates.take(if (emojiFirst) 5 else 3)
                        .map { it.text.trim() }
                        .filter { s ->
                            s.isNotEmpty() &&
                            s.none { it.isLetterOrDigit() } &&
                            s.codePoints().noneMatch { it in 0x1F1E6..0x1F1FF }
                        }
                        .forEach { emoji.add(Candidate(it, true)) }
                    done()
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "ink recognize emoji", e)
                    // An emoji failure is only logged and leaves failure unset, so on its own it
                    // produces an empty onResult rather than onError.
                    done()
                }
        }
    }

    /** Годится ли модель сейчас: готова, либо состояние ещё не выяснено (попробуем). */
    private fun usable(id: String) =
        status(id) == Status.READY || status(id) == Status.UNKNOWN

    /**
     * Releases only the recognizer clients. Cached models and statuses remain, and client()
     * recreates a client on the next recognize.
     */
    fun close() {
        clients.values.forEach { it.close() }
        clients.clear()
    }
}

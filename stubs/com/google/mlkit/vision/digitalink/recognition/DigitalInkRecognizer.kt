// Stand-in for ML Kit's DigitalInkRecognition, DigitalInkRecognizer, its options and results (ML
// Kit digital ink is not served by any reachable registry). Rule: a model whose marker file is
// absent fails with "model is not downloaded". Otherwise there are n strokes, and stroke i gives one
// symbol: alphabet[(n + a_i + c) mod size], where a_i = round(4 × width / height) of the
// stroke's bounding box (height at least 1, capped at 40), for candidates c = 0, 1, 2 in that
// order. The alphabet is а..я for Russian and a..z for other languages. The emoji
// model (script Zsye) gives one emoticon from U+1F600..U+1F64F for the whole ink, from n and
// the whole ink's box. Empty ink gives no candidates. As the real recognizer marks a word
// boundary, a text candidate starts with a space when the context's text ends in a letter or digit.
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import java.util.Locale
import kotlin.math.roundToInt

class DigitalInkRecognizerOptions private constructor(val model: DigitalInkRecognitionModel) {

    class Builder(private val model: DigitalInkRecognitionModel) {
        fun build() = DigitalInkRecognizerOptions(model)
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel) = Builder(model)
    }
}

class RecognitionCandidate(val text: String)

class RecognitionResult(val candidates: List<RecognitionCandidate>)

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer(options.model)
}

class DigitalInkRecognizer internal constructor(private val model: DigitalInkRecognitionModel) {

    fun recognize(ink: Ink): Task<RecognitionResult> = run(ink, "")

    fun recognize(ink: Ink, context: RecognitionContext): Task<RecognitionResult> = run(ink, context.preContext)

    fun close() {}

    private fun run(ink: Ink, pre: String): Task<RecognitionResult> = try {
        check(RemoteModelManager.marker(model).isFile) { "The model is not downloaded: ${model.modelName}" }
        Tasks.forResult(RecognitionResult(candidates(ink, pre.lastOrNull()?.isLetterOrDigit() == true)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun candidates(ink: Ink, afterWord: Boolean): List<RecognitionCandidate> {
        val strokes = ink.strokes.filter { it.points.isNotEmpty() }
        if (strokes.isEmpty()) return emptyList()
        val n = strokes.size
        val locale = Locale.forLanguageTag(model.modelIdentifier.languageTag)
        val alphabet: List<String>
        val keys: List<Int>
        if (locale.script == "Zsye") {
            alphabet = (0x1F600..0x1F64F).map { String(Character.toChars(it)) }
            keys = listOf(n + aspect(strokes.flatMap { it.points }))
        } else {
            alphabet = (if (locale.language == "ru") 'а'..'я' else 'a'..'z').map { it.toString() }
            keys = strokes.map { n + aspect(it.points) }
        }
        return (0 until 3).map { c ->
            val text = keys.joinToString("") { alphabet[(it + c) % alphabet.size] }
            RecognitionCandidate(if (afterWord && locale.script != "Zsye") " $text" else text)
        }
    }

    private fun aspect(points: List<Ink.Point>): Int {
        val w = points.maxOf { it.x } - points.minOf { it.x }
        val h = points.maxOf { it.y } - points.minOf { it.y }
        return (4 * w / h.coerceAtLeast(1f)).roundToInt().coerceIn(0, 40)
    }
}

/*
 * Wraps a sherpa-onnx OfflineRecognizer built for a NeMo transducer model and decodes one whole
 * audio fragment per call, optionally with hotword boosting. create() resolves model files through
 * ModelStore, copies the BPE vocabulary from assets when needed, and builds the recognizer.
 * decode() reads the shared hotwords string once and decodes with it. It decodes again without
 * hotwords when HotwordGuard flags the boosted text. Each pass uses a fresh stream that is
 * released afterwards, and release() frees the recognizer.
 */
package com.solvadex.voiceboard.asr

import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.WaveReader
import java.io.File
import java.io.FileOutputStream

/** Обёртка над OfflineRecognizer: распознаёт один записанный эпизод целиком. */
class AsrEngine private constructor(
    val spec: AsrSpec,
    private val recognizer: OfflineRecognizer,
) {
    /**
     * Holds one entry: the last hotword string and its parsed set, so HotwordGuard.hotwordSet
     * reruns only when the string changes.
     */
    private var hotwordSetCache: Pair<String, Set<String>>? = null

    /** Целый фрагмент (офлайн-режим). */
    fun decode(samples: FloatArray, sampleRate: Int = AsrService.SAMPLE_RATE): Decoded {
        // The volatile hotwords is read once into hw, so the guard checks the same string the
        // first pass decoded with even if another thread changes it meanwhile.
        val hw = hotwords
        val text = decodeWith(samples, sampleRate, hw)
        // Если результат с горячими словами подозрителен, перераспознаём
        // фрагмент без них.
        if (hw.isEmpty() || !HotwordGuard.suspicious(text, hotwordSet(hw))) {
            return Decoded(text, guarded = false)
        }
        // Example: with hotwords set and a flagged text, the result carries the second, unboosted
        // text and guarded = true. With empty hotwords, only one pass is made and guarded is
        // false.
        return Decoded(decodeWith(samples, sampleRate, ""), guarded = true)
    }

    private fun decodeWith(samples: FloatArray, sampleRate: Int, hw: String): String {
        // A hotword stream is created only for a non-empty hw. The finally block releases the
        // stream even when decoding throws.
        val stream = if (hw.isNotEmpty()) recognizer.createStream(hw) else recognizer.createStream()
        return try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    private fun hotwordSet(hw: String): Set<String> {
        val cached = hotwordSetCache
        if (cached != null && cached.first == hw) return cached.second
        val set = HotwordGuard.hotwordSet(hw)
        hotwordSetCache = hw to set
        return set
    }

    /** Из WAV-файла. */
    fun decodeWav(path: String): String {
        val wave = WaveReader.readWaveFromFile(path)
        // The file's own sample rate is passed on, and only the text is returned, so the guarded
        // flag is lost here.
        return decode(wave.samples, wave.sampleRate).text
    }

    class Decoded(val text: String, val guarded: Boolean)

    fun release() = recognizer.release()

    companion object {
        private const val TAG = "Voiceboard"

        // Горячие слова. Пусто ⇒ распознавание без бустинга.
        @Volatile var hotwords: String = ""

        fun create(store: ModelStore, spec: AsrSpec): AsrEngine {
            val t0 = System.currentTimeMillis()
            // Decoding uses modified_beam_search with 4 active paths on 4 threads. hotwordsScore
            // sets the boost that applies to streams created with hotwords.
            val cfg = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = AsrService.SAMPLE_RATE, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = store.path(spec, spec.encoder),
                        decoder = store.path(spec, spec.decoder),
                        joiner = store.path(spec, spec.joiner),
                    ),
                    numThreads = 4,
                    debug = false,
                    modelType = "nemo_transducer",
                    tokens = store.path(spec, "tokens.txt"),
                    modelingUnit = "bpe",
                    bpeVocab = bpeVocab(store, spec),
                ),
                decodingMethod = "modified_beam_search",
                maxActivePaths = 4,
                hotwordsScore = hotwordsScore(spec),
            )
            // The logged load time covers config building and recognizer construction.
            val recognizer = OfflineRecognizer(null, cfg)
            Log.i(TAG, "модель ${spec.id} загружена за ${System.currentTimeMillis() - t0} мс")
            return AsrEngine(spec, recognizer)
        }

        // Сила бустинга — пока одна на все модели.
        private fun hotwordsScore(spec: AsrSpec): Float = 1.5f

        // Копирует BPE-словарь из assets рядом с моделью, если его нет
        // или размер не совпадает.
        private fun bpeVocab(store: ModelStore, spec: AsrSpec): String {
            val file = File(store.path(spec, "bpe.vocab"))
            val asset = "asr/${spec.id}.vocab"
            // openFd reports the asset length, or -1 when it throws. In that case only a missing
            // file triggers a copy, and an existing file of any size is kept.
            val size = runCatching {
                store.context.assets.openFd(asset).use { it.length }
            }.getOrDefault(-1L)
            if (!file.exists() || (size > 0 && file.length() != size)) {
                store.context.assets.open(asset).use { input ->
                    FileOutputStream(file).use { input.copyTo(it) }
                }
            }
            // The absolute path is returned whether or not a copy happened, and the config uses it
            // as bpeVocab.
            return file.absolutePath
        }
    }
}

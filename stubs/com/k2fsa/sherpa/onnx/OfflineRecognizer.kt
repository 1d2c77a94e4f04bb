// Stand-in for sherpa-onnx's OfflineRecognizer, its configs, stream and result (sherpa-onnx is
// not served by any reachable registry, and no served package recognizes speech offline).
// Like the library, it throws when a model file the config names is missing. It does not run
// the network. Rule: the samples are cut into 20 ms frames, and a frame is voiced when its RMS
// exceeds VOICE_RMS (as in Vad). Runs of voiced frames, joined across gaps of up to 100 ms and
// at least 60 ms long, are stretches. Each stretch gives one word from the tokens file (the
// pieces with letters, '▁' removed, in file order, duplicates dropped). The word's index is
// (frames in the stretch + round(100 × mean RMS of its voiced frames)) mod the word count.
// Silence gives empty text. Hotwords are accepted and change nothing.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.InputStream
import kotlin.math.roundToInt

class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

class OfflineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var modelType: String = "",
    var tokens: String = "",
    var modelingUnit: String = "cjkchar",
    var bpeVocab: String = "",
)

class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
    var maxActivePaths: Int = 4,
    var hotwordsScore: Float = 1.5f,
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    /** Appends samples at [sampleRate]; a stream holds audio at one rate. */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {

    private val words: List<String>

    init {
        val m = config.modelConfig
        val t = m.transducer
        // Paths are read from the assets when a manager is given, else from the file system.
        fun open(path: String): InputStream =
            assetManager?.open(path) ?: File(path).also {
                require(it.isFile) { "'$path' does not exist" }
            }.inputStream()
        for ((what, path) in listOf("encoder" to t.encoder, "decoder" to t.decoder, "joiner" to t.joiner,
            "tokens" to m.tokens, "bpeVocab" to m.bpeVocab)) {
            if (path.isEmpty() && what == "bpeVocab") continue
            require(path.isNotEmpty()) { "no $what given" }
            runCatching { open(path).close() }.onFailure { throw IllegalArgumentException("$what: $path", it) }
        }
        words = open(m.tokens).bufferedReader().useLines { lines ->
            lines.map { it.trim().split(' ', '\t').first().replace("▁", "") }
                .filter { w -> !w.startsWith("<") && w.any { it.isLetter() } }
                .distinct().toList()
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    @Suppress("UNUSED_PARAMETER")
    fun createStream(hotwords: String): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = transcribe(stream.samples, stream.sampleRate)
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}

    private fun transcribe(s: FloatArray, sampleRate: Int): String {
        if (words.isEmpty()) return ""
        val frame = (sampleRate / 50).coerceAtLeast(1)
        val n = s.size / frame
        val level = FloatArray(n) { rms(s, it * frame, frame) }
        val out = ArrayList<String>()
        var i = 0
        while (i < n) {
            if (level[i] <= VOICE_RMS) { i++; continue }
            // A stretch runs on while the next voiced frame is at most 5 frames away.
            var end = i + 1
            var gap = 0
            var j = i + 1
            while (j < n && gap <= 5) {
                if (level[j] > VOICE_RMS) { end = j + 1; gap = 0 } else gap++
                j++
            }
            val frames = end - i
            if (frames >= 3) {
                val voiced = (i until end).filter { level[it] > VOICE_RMS }
                val mean = voiced.sumOf { level[it].toDouble() } / voiced.size
                out += words[(frames + (mean * 100).roundToInt()) % words.size]
            }
            i = end
        }
        return out.joinToString(" ")
    }
}

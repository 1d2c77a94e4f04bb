// Stand-in for sherpa-onnx's voice activity detector Vad (sherpa-onnx is not served by any
// reachable registry). Rule: signal energy instead of the Silero network. A window of
// windowSize samples is speech when p = rms / (rms + VOICE_RMS) exceeds the threshold (0.5
// means an RMS above 0.01, about -40 dBFS). Speech starts after minSpeechDuration of
// consecutive speech windows, ends after minSilenceDuration without one (the segment stops
// at the last speech window), and is cut every maxSpeechDuration. The rule needs no model,
// so the model file is not opened.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5.0f,
)

class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
    var provider: String = "cpu",
)

/** A stretch of speech: [start] is its first sample, counted from the start or last reset. */
class SpeechSegment(val start: Int, val samples: FloatArray)

/** RMS at which a stretch counts as voiced for p = 0.5; shared with OfflineRecognizer. */
internal const val VOICE_RMS = 0.01f

internal fun rms(s: FloatArray, from: Int, len: Int): Float {
    if (len <= 0) return 0f
    var sum = 0.0
    for (i in from until from + len) sum += s[i] * s[i]
    return sqrt(sum / len).toFloat()
}

class Vad(assetManager: AssetManager? = null, config: VadModelConfig) {

    private val silero = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private val window = silero.windowSize.coerceAtLeast(1)
    private val minSpeech = (silero.minSpeechDuration * rate).toInt()
    private val minSilence = (silero.minSilenceDuration * rate).toInt()
    private val maxSpeech =
        if (silero.maxSpeechDuration > 0f) (silero.maxSpeechDuration * rate).toInt() else Int.MAX_VALUE

    /** Samples not yet dropped; buf[0] is sample [bufStart]. */
    private var buf = FloatArray(4096)
    private var bufLen = 0
    private var bufStart = 0
    /** First sample not yet judged. */
    private var pos = 0
    /** Start of a run of speech windows not yet long enough, or -1. */
    private var runStart = -1
    /** Start of the speech in progress, or -1. */
    private var speechStart = -1
    private var lastVoicedEnd = 0
    private val segments = ArrayDeque<SpeechSegment>()

    fun acceptWaveform(samples: FloatArray) {
        if (bufLen + samples.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bufLen + samples.size))
        System.arraycopy(samples, 0, buf, bufLen, samples.size)
        bufLen += samples.size
        while (pos + window <= bufStart + bufLen) judge(window)
    }

    fun isSpeechDetected(): Boolean = speechStart >= 0

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() { segments.removeFirstOrNull() }

    /** Judges the samples short of a window and closes the speech in progress. */
    fun flush() {
        val rest = bufStart + bufLen - pos
        if (rest > 0) judge(rest)
        if (speechStart >= 0) emit(speechStart, lastVoicedEnd)
        speechStart = -1
        runStart = -1
        trim()
    }

    fun reset() {
        bufLen = 0; bufStart = 0; pos = 0
        runStart = -1; speechStart = -1; lastVoicedEnd = 0
        segments.clear()
    }

    fun release() = reset()

    private fun judge(len: Int) {
        val start = pos
        val end = start + len
        val r = rms(buf, start - bufStart, len)
        val voiced = r / (r + VOICE_RMS) > silero.threshold
        if (speechStart < 0) {
            if (voiced) {
                if (runStart < 0) runStart = start
                lastVoicedEnd = end
                if (end - runStart >= minSpeech) { speechStart = runStart; runStart = -1 }
            } else runStart = -1
        } else {
            if (voiced) lastVoicedEnd = end
            if (end - lastVoicedEnd >= minSilence) {
                emit(speechStart, lastVoicedEnd)
                speechStart = -1
            } else if (end - speechStart >= maxSpeech) {
                emit(speechStart, end)
                speechStart = end
                lastVoicedEnd = end
            }
        }
        pos = end
        trim()
    }

    private fun emit(from: Int, to: Int) {
        if (to > from) segments.addLast(SpeechSegment(from, buf.copyOfRange(from - bufStart, to - bufStart)))
    }

    /** Drops the judged samples that no speech or run needs any more. */
    private fun trim() {
        val keep = when {
            speechStart >= 0 -> speechStart
            runStart >= 0 -> runStart
            else -> pos
        }
        val drop = keep - bufStart
        if (drop <= 0) return
        System.arraycopy(buf, drop, buf, 0, bufLen - drop)
        bufLen -= drop
        bufStart = keep
    }
}

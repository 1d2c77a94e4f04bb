// Stand-in for sherpa-onnx's WaveReader (sherpa-onnx is not served by any reachable registry).
// Rule: reads a RIFF/WAVE file of 16-bit PCM at any sample rate; samples become floats in
// [-1, 1) (value / 32768) and several channels are mixed down to mono by their mean.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WaveData(val samples: FloatArray, val sampleRate: Int)

object WaveReader {

    /** Throws IllegalArgumentException for a file that is not 16-bit PCM WAV. */
    @JvmStatic
    fun readWaveFromFile(filename: String): WaveData {
        val b = ByteBuffer.wrap(File(filename).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(b.limit() >= 12 && tag(b, 0) == "RIFF" && tag(b, 8) == "WAVE") { "$filename: not a WAV file" }
        var format = 0
        var channels = 0
        var rate = 0
        var bits = 0
        var p = 12L
        while (p + 8 <= b.limit()) {
            val at = p.toInt()
            val size = b.getInt(at + 4).toLong() and 0xffffffffL
            val body = at + 8
            when (tag(b, at)) {
                "fmt " -> {
                    format = b.getShort(body).toInt() and 0xffff
                    channels = b.getShort(body + 2).toInt()
                    rate = b.getInt(body + 4)
                    bits = b.getShort(body + 14).toInt()
                    // WAVE_FORMAT_EXTENSIBLE: the sub-format GUID starts with the format code.
                    if (format == 0xfffe && size >= 26) format = b.getShort(body + 24).toInt() and 0xffff
                }
                "data" -> {
                    require(format == 1 && bits == 16 && channels > 0 && rate > 0) {
                        "$filename: only 16-bit PCM is supported (format $format, $bits bits, $channels channels)"
                    }
                    // A streamed file may declare more data than it holds.
                    val bytes = minOf(size, (b.limit() - body).toLong()).toInt()
                    val frames = bytes / (2 * channels)
                    val out = FloatArray(frames) { i ->
                        var sum = 0f
                        for (c in 0 until channels) sum += b.getShort(body + (i * channels + c) * 2) / 32768f
                        sum / channels
                    }
                    return WaveData(out, rate)
                }
            }
            // Chunks are padded to an even length.
            p = body + size + (size and 1L)
        }
        throw IllegalArgumentException("$filename: no data chunk")
    }

    private fun tag(b: ByteBuffer, at: Int): String =
        String(CharArray(4) { (b.get(at + it).toInt() and 0xff).toChar() })
}

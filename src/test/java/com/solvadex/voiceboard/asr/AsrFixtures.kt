package com.solvadex.voiceboard.asr

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Speech material for the tests: model files for the stand-in recognizer, sound, wav files, the bound service. */
object AsrFixtures {
    /** The test model's words: a stretch of amplitude 0.3 gives the first, 0.25 the second (see [speech]). */
    val WORDS = listOf("привет", "маша")

    /** The files the recognizer opens, tiny, marked complete as a finished download leaves them. */
    fun model(ctx: Context, spec: AsrSpec) {
        val d = ModelStore(ctx).dir(spec).apply { mkdirs() }
        spec.files.forEach { File(d, it.name).writeText("x") }
        File(d, "tokens.txt").writeText("<blk> 0\n" + WORDS.mapIndexed { i, w -> "▁$w ${i + 1}" }.joinToString("\n"))
        File(d, ".complete").writeText("")
    }

    /**
     * 16-bit sound: 0.64 s of silence, a 0.64 s square wave per amplitude with 0.16 s pauses, 0.64 s
     * of silence. Every length is whole VAD windows (512) and recognizer frames (320), so a stretch
     * is 32 frames of RMS = amplitude and gives word (32 + 100 × amplitude) mod 2.
     */
    fun speech(vararg amps: Float): ShortArray {
        val out = ArrayList<Short>()
        fun add(n: Int, a: Float) = repeat(n) { out += ((if (it % 2 == 0) a else -a) * 32768).toInt().toShort() }
        add(10240, 0f)
        amps.forEachIndexed { i, a -> if (i > 0) add(2560, 0f); add(10240, a) }
        add(10240, 0f)
        return out.toShortArray()
    }

    fun wav(f: File, pcm: ShortArray): File {
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        f.writeBytes(b.array())
        return f
    }

    /** The microphone: gives [pcm] at once, then silence, a read each [pause] ms (real time: 32). */
    class Mic(private val pcm: ShortArray, private val pause: Long = 32) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var pos = 0
        val done get() = pos >= pcm.size
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            if (done) { Thread.sleep(pause); a.fill(0, off, off + n); return n }
            val k = minOf(n, pcm.size - pos)
            System.arraycopy(pcm, pos, a, off, k)
            pos += k
            return k
        }
    }

    /** AsrService, bound for AsrClient as the system would. */
    fun bindService(): ServiceController<AsrService> {
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildService(AsrService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AsrService::class.java), c.get().onBind(null))
        return c
    }

    /** Runs the main looper while the service's threads work, until [done] or 10 s. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }
}

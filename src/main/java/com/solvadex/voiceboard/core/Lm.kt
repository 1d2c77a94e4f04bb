package com.solvadex.voiceboard.core

import android.content.Context
import android.util.Log
import com.solvadex.voiceboard.swipe.WordDict
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

/**
 * Марковская модель: какое слово вероятнее следует за предыдущим.
 *
 * Формат (.lm, сжат gzip):
 *   magic VBLM, version 2, u8 lang_len + lang, u32 words, u16 extras,
 *   [u8 len + bytes] * extras,
 *   u32 rows, [u32 prev, u8 count, [u32 next + u8 q_cost] * count] * rows
 *
 * Все id строк лежат одним возрастающим массивом — искомый prev находится
 * бинарным поиском.
 */
class Lm private constructor(
    val lang: String,
    private val dictN: Int,
    private val extras: Array<String>,
    private val rowPrev: IntArray,
    private val rowStart: IntArray,
    private val next: IntArray,
    private val costs: ByteArray,
) {
    // Слова вне словаря получают id после sentenceId и unknownId.
    private val extraIndex: HashMap<String, Int> =
        HashMap<String, Int>(extras.size * 2).apply {
            // Ids: dictN is the sentence start, dictN + 1 is unknown, and extras follow. Example:
            // dictN 1000 gives the first extra id 1002.
            extras.forEachIndexed { i, w -> put(w, dictN + 2 + i) }
        }

    val sentenceId: Int get() = dictN
    val unknownId: Int get() = dictN + 1

    val rows: Int get() = rowPrev.size
    val transitions: Int get() = next.size

    class Hit(val word: String, val q: Int) {
        /** Вероятность из квантованной стоимости: exp(-q / 10). */
        val p: Double get() = Math.exp(-q / 10.0)
    }

    fun idOf(word: String, dict: WordDict): Int {
        // A typographic apostrophe is treated as a plain one.
        val lower = word.lowercase().replace('’', '\'')
        // Exact form first, then the normalized form, then extras; -1 if all fail.
        val dictId = dict.indexOfWord(lower, PREV_SCAN).takeIf { it >= 0 }
            ?: dict.rankOf(WordDict.normalize(lower), PREV_SCAN)
        if (dictId >= 0) return dictId
        return extraIndex[lower] ?: -1
    }

    /**
     * id must be a word id; sentenceId and unknownId map to no word.
     */
    fun wordOf(id: Int, dict: WordDict): String =
        if (id < dictN) dict.wordAt(id) else extras[id - dictN - 2]

    /**
     * Requires rowPrev ascending, as the format stores it; -1 if prevId has no row.
     */
    private fun row(prevId: Int): Int {
        var lo = 0; var hi = rowPrev.size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val v = rowPrev[mid]
            if (v < prevId) lo = mid + 1
            else if (v > prevId) hi = mid - 1
            else return mid
        }
        return -1
    }

    /**
     * Следующие слова после [prev] (null — начало предложения, если
     * [sentenceStart], иначе неизвестное слово), не больше [limit].
     *
     * [prefixNorm] — если не пуст, берём только слова, нормализованная форма
     * которых длиннее его и с него начинается.
     */
    fun predict(
        prev: String?, sentenceStart: Boolean, dict: WordDict,
        prefixNorm: String = "", limit: Int = 8,
    ): List<Hit> {
        val prevId = when {
            prev != null -> idOf(prev, dict).let { if (it < 0) unknownId else it }
            sentenceStart -> sentenceId
            else -> unknownId
        }
        // Нет строки для prev — берём строку неизвестного слова.
        var r = row(prevId)
        // Without its own row, prev uses the unknown-word row. If that is missing too, the result
        // is empty.
        if (r < 0 && prevId != unknownId) r = row(unknownId)
        if (r < 0) return emptyList()

        val out = ArrayList<Hit>(limit)
        // rowStart has nRows + 1 entries, so r + 1 is always valid. Transitions are taken in
        // stored order until limit.
        for (k in rowStart[r] until rowStart[r + 1]) {
            val w = wordOf(next[k], dict)
            if (prefixNorm.isNotEmpty()) {
                val n = WordDict.normalize(w)
                // The prefix itself is excluded: with prefix "hel", "hel" is skipped and "help"
                // kept.
                if (n.length <= prefixNorm.length || !n.startsWith(prefixNorm)) continue
            }
            // The cost byte is signed in the array; masking gives 0..255. Example: q 23 gives p
            // about 0.1.
            out.add(Hit(w, costs[k].toInt() and 0xFF))
            if (out.size >= limit) break
        }
        return out
    }

    companion object {
        private const val TAG = "Voiceboard"
        const val PREV_SCAN = 20_000

        private val cache = ConcurrentHashMap<String, Lm>()

        /** Модель, если уже загружена, иначе null. */
        fun cached(lang: String): Lm? = cache[lang]

        @Throws(IOException::class)
        fun load(context: Context, lang: String): Lm =
            cache[lang] ?: context.assets.open("lm/$lang.lm").use { loadStream(lang, it) }

        /** Читает модель из gzip-потока и кладёт её в кэш. */
        @Throws(IOException::class)
        fun loadStream(lang: String, stream: InputStream): Lm {
            // Two threads may both parse the same language; the later put replaces the earlier
            // model.
            cache[lang]?.let { return it }
            val t0 = System.currentTimeMillis()
            val inp = DataInputStream(BufferedInputStream(GZIPInputStream(stream), 65536))
            val magic = ByteArray(4).also { inp.readFully(it) }
            require(String(magic, Charsets.US_ASCII) == "VBLM") { "lm/$lang.lm: не модель" }
            val version = inp.readUnsignedByte()
            require(version == 2) { "lm/$lang.lm: версия $version, ожидается 2" }
            val langBytes = ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }
            require(String(langBytes) == lang) { "lm/$lang.lm: внутри язык ${String(langBytes)}" }

            val dictN = inp.readInt()
            val extras = Array(inp.readUnsignedShort()) {
                ByteArray(inp.readUnsignedByte()).also { b -> inp.readFully(b) }.decodeToString()
            }
            val nRows = inp.readInt()
            val rowPrev = IntArray(nRows)
            val rowStart = IntArray(nRows + 1)
            // Начальная оценка ёмкости; при нехватке растёт в полтора раза.
            var cap = nRows * 16 + 64
            var next = IntArray(cap); var costs = ByteArray(cap)
            var n = 0
            repeat(nRows) { i ->
                rowPrev[i] = inp.readInt()
                val k = inp.readUnsignedByte()
                if (n + k > cap) {
                    // Growth is at least n + k, so one row of up to 255 transitions always fits.
                    cap = maxOf(cap + cap / 2, n + k)
                    next = next.copyOf(cap); costs = costs.copyOf(cap)
                }
                rowStart[i] = n
                repeat(k) {
                    next[n] = inp.readInt()
                    costs[n] = inp.readByte()
                    n++
                }
            }
            // Closing bound, so the last row ends at n.
            rowStart[nRows] = n
            return Lm(
                lang, dictN, extras, rowPrev, rowStart,
                next.copyOf(n), costs.copyOf(n),
            ).also {
                cache[lang] = it
                Log.i(TAG,
                    "lm $lang: строк $nRows, переходов $n, extras ${extras.size} " +
                        "за ${System.currentTimeMillis() - t0} мс")
            }
        }
    }
}

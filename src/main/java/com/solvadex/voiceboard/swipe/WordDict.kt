package com.solvadex.voiceboard.swipe

import android.content.Context
import java.io.InputStream
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.math.ln
import kotlin.math.min

/**
 * Wordlist stored as one contiguous char buffer in file order; the index of a word is used as its
 * rank. Built from the gzipped assets/dict/<lang>.dict (word, TAB, count per line).
 */
class WordDict private constructor(
    val lang: String,
    private val chars: CharArray,
    private val path: CharArray,
    private val starts: IntArray,
    private val lens: IntArray,
    private val weights: FloatArray,
    val size: Int,
    /** Largest log(count + 1) in the list, at least 1. */
    val maxLn: Float,
) {
    fun wordAt(i: Int): String = String(chars, starts[i], lens[i])
    fun pathAt(i: Int): String = String(path, starts[i], lens[i])
    fun pathCharAt(i: Int, k: Int): Char = path[starts[i] + k]
    fun lenAt(i: Int): Int = lens[i]

    /** Unigram prior: log frequency relative to the top word. */
    fun weightAt(i: Int): Float = weights[i]

    private fun pathEquals(i: Int, norm: String): Boolean {
        if (lens[i] != norm.length) return false
        val s = starts[i]
        for (k in norm.indices) if (path[s + k] != norm[k]) return false
        return true
    }

    private fun pathStartsWith(i: Int, norm: String): Boolean {
        if (lens[i] < norm.length) return false
        val s = starts[i]
        for (k in norm.indices) if (path[s + k] != norm[k]) return false
        return true
    }

    /** Rank of an exact word (normalized, diacritic-free), or -1. */
    fun rankOf(norm: String, scan: Int = size): Int {
        // A smaller scan searches only the top ranks.
        val n = min(scan, size)
        for (i in 0 until n) if (pathEquals(i, norm)) return i
        return -1
    }

    /** Rank of an exact lowercase word, or -1. */
    fun indexOfWord(lower: String, scan: Int = size): Int {
        val n = min(scan, size); val m = lower.length
        for (i in 0 until n) {
            if (lens[i] != m) continue
            val s = starts[i]; var k = 0
            while (k < m && chars[s + k] == lower[k]) k++
            if (k == m) return i
        }
        return -1
    }

    /** Up to [limit] ranked entries whose normalized word starts with [norm]. */
    fun withPrefix(norm: String, limit: Int): List<String> {
        val out = ArrayList<String>(limit)
        if (norm.isEmpty()) return out
        for (i in 0 until size) {
            // Equal length is skipped, so only strictly longer words are returned.
            if (lens[i] <= norm.length) continue
            if (pathStartsWith(i, norm)) {
                out += wordAt(i)
                if (out.size >= limit) break
            }
        }
        return out
    }

    /** Up to [limit] ranked entries within edit-distance [maxDist] of [norm] (typo candidates). */
    fun near(norm: String, maxDist: Int, limit: Int, scan: Int = size): List<String> {
        // Inputs shorter than 2 give no candidates; this also keeps norm[0] in range below.
        if (norm.length < 2) return emptyList()
        val n = min(scan, size)
        // Collect (distance, rank) pairs.
        val hits = ArrayList<Pair<Int, Int>>()
        val m = norm.length
        for (i in 0 until n) {
            val len = lens[i]
            // A length gap larger than maxDist already needs more than maxDist edits.
            if (len < m - maxDist || len > m + maxDist) continue
            val s = starts[i]
            if (path[s] != norm[0]) continue // word must start with the first typed letter
            // The typed word itself is never offered as its own correction.
            if (len == m && pathEquals(i, norm)) continue // not the exact word itself
            val d = damerauLevenshtein(norm, path, s, len, m, maxDist)
            if (d <= maxDist) hits += d to i
        }
        // At equal distance, file order decides.
        hits.sortWith(compareBy({ it.first }, { it.second })) // nearest first, then by rank
        return hits.take(limit).map { wordAt(it.second) }
    }

    /**
     * Restricted Damerau–Levenshtein between the typed key string and dictionary word `path[start,
     * len)`, counting an adjacent transposition (ab→ba) as one edit. Returns a value above [maxDist]
     * as soon as a whole row exceeds it.
     */
    private fun damerauLevenshtein(a: String, buf: CharArray, start: Int, len: Int, m: Int, maxDist: Int): Int {
        // Row 0 of the table is 0..m; prev2 is only read from the second row on.
        var prev2 = IntArray(m + 1) { it }; var prev = IntArray(m + 1) { it }; val cur = IntArray(m + 1)
        for (k in 1..len) {
            cur[0] = k; var rowMin = cur[0]
            val c = buf[start + k - 1]
            for (j in 1..m) {
                val cost = if (a[j - 1] == c) 0 else 1
                var d = minOf(prev[j] + 1, minOf(cur[j - 1] + 1, prev[j - 1] + cost))
                // An adjacent swap costs one edit when this char pair mirrors the previous pair.
                if (k > 1 && j > 1 && a[j - 1] == buf[start + k - 2] && a[j - 2] == c) d = minOf(d, prev2[j - 2] + 1)
                cur[j] = d; if (d < rowMin) rowMin = d
            }
            // The returned minimum exceeds maxDist, so near() rejects the word.
            if (rowMin > maxDist) return rowMin // early exit
            // cur is refilled on the next row, so prev must be a copy; prev2 can take the old prev
            // array.
            prev2 = prev; prev = cur.copyOf()
        }
        return prev[m]
    }

    companion object {
        private val cache = ConcurrentHashMap<String, WordDict>()
        fun cached(lang: String): WordDict? = cache[lang]
        /**
         * On a miss the asset is opened; loadStream checks the cache again.
         */
        fun load(context: Context, lang: String): WordDict = cache[lang] ?: context.assets.open("dict/$lang.dict").use {
            loadStream(lang, it)
        }

        /** Build (and cache) a dictionary from a gzipped dict stream. Returns the cached instance if
         *  already loaded. */
        fun loadStream(lang: String, stream: InputStream): WordDict = cache[lang] ?: run {
            val words = ArrayList<String>(50000)
            val counts = ArrayList<Long>(50000)
            GZIPInputStream(stream).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    val tab = line.indexOf('\t')
                    // Lines with no tab, an empty word or a bad count are skipped, so rank counts
                    // only accepted lines.
                    if (tab <= 0) return@forEach
                    val w = line.substring(0, tab)
                    val c = line.substring(tab + 1).toLongOrNull() ?: return@forEach
                    words += w; counts += c
                }
            }
            val n = words.size
            val total = words.sumOf { it.length }
            val chars = CharArray(total)
            val path = CharArray(total)
            val starts = IntArray(n)
            val lens = IntArray(n)
            val weights = FloatArray(n)
            // Starting at 1 keeps the divisor at least 1; if every count is 0, every weight is 0.
            var maxW = 1f
            var off = 0
            for (i in 0 until n) {
                val w = words[i]
                val p = normalize(w)
                starts[i] = off; lens[i] = w.length
                // If normalize returns fewer chars, the rest copy the original, so chars and path
                // share starts and lens.
                for (k in w.indices) { chars[off + k] = w[k]; path[off + k] = if (k < p.length) p[k] else w[k] }
                off += w.length
                // Unigram prior: log frequency.
                val wt = ln(counts[i].toDouble() + 1.0).toFloat()
                weights[i] = wt
                if (wt > maxW) maxW = wt
            }
            // Normalize against the top word.
            for (i in 0 until n) weights[i] /= maxW
            WordDict(lang, chars, path, starts, lens, weights, n, maxW).also { cache[lang] = it }
        }

        /** Lowercase and resolve diacritics to the base letter (olá→ola), but keep ç and ñ. */
        fun normalize(word: String): String {
            val lower = word.lowercase().replace('\u0451', '\u0435') // fold Russian ё into е
            val sb = StringBuilder(lower.length)
            for (ch in lower) when (ch) {
                'ç', 'ñ' -> sb.append(ch)
                else -> {
                    // Each char is decomposed and its first non-mark kept: é becomes e plus an
                    // accent, giving e; a char that is all marks is kept as is.
                    val base = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
                        .firstOrNull { Character.getType(it) != Character.NON_SPACING_MARK.toInt() } ?: ch
                    sb.append(base)
                }
            }
            return sb.toString()
        }
    }
}

package com.solvadex.voiceboard.swipe

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Swipe (gesture) decoder.
 *
 * The user path is scaled by the key width, resampled to a fixed number of points
 * and matched against the ideal path of each dictionary word traced over the key
 * centres. Repeated letters collapse to one point, so the word is identified by the
 * order of its letters rather than by the exact pixels of the trace.
 */
object SwipeDecoder {

    /** Score weights, search radii (in key widths) and rejection limits. */
    class Params(
        val wDtw: Float = 1.0f,
        val wMax: Float = 0.3f,
        val wShape: Float = 1.0f,
        val wLoc: Float = 0.3f,
        val wLen: Float = 0.0f,
        val wEnds: Float = 0.4f,
        val wCorners: Float = 0.0f,
        val lm: Float = 0.09f,
        val startR: Float = 1.2f,
        val endR: Float = 2.0f,
        val sureR: Float = 0.35f,
        val locFree: Float = 0.5f,
        val maxLen: Float = 1.0f,
        val maxEnds: Float = 2.6f,
        val maxLoc: Float = 2.0f
    )

    /** Parameters used by [decode]; may be replaced at runtime. */
    @Volatile var params: Params = Params()

    /**
     * Centre position of each letter key plus the key size. Gesture points and key
     * centres are divided by [keyWidth] before matching.
     */
    class KeyMap {
        private val cx = HashMap<Char, Float>()
        private val cy = HashMap<Char, Float>()
        var keyWidth: Float = 1f
        var keyHeight: Float = 1f

        fun put(ch: Char, x: Float, y: Float) { cx[ch] = x; cy[ch] = y }
        fun has(ch: Char): Boolean = cx.containsKey(ch)
        fun x(ch: Char): Float = cx[ch] ?: 0f
        fun y(ch: Char): Float = cy[ch] ?: 0f
        fun keys(): Set<Char> = cx.keys
        fun isEmpty(): Boolean = cx.isEmpty()
    }

    /** An additional word scored alongside the dictionary, with its rarity cost. */
    class Extra(val word: String, val rarity: Float)

    class Candidate(
        val word: String,
        val dtw: Float,
        val shape: Float,
        val loc: Float,
        val len: Float,
        val ends: Float,
        val dtwMax: Float,
        val corners: Float,
        val rarity: Float,
        val letters: Int
    ) {
        /** Lower is better. */
        fun cost(p: Params): Float =
            p.wDtw * dtw +
            p.wMax * dtwMax +
            p.wShape * shape +
            p.wLoc * loc +
            p.wLen * len +
            p.wEnds * ends +
            p.wCorners * corners +
            p.lm * rarity
    }

    /**
     * Decodes a gesture into up to [MAX_RESULTS] words, best first. Only words whose
     * cost is within 2.5 of the best are kept, and words differing only by case are
     * returned once. Empty if no word matches.
     */
    fun decode(pts: FloatArray, count: Int, keys: KeyMap, dict: WordDict,
               extra: List<Extra>? = null): List<String> {
        // Read once so a concurrent replacement of params cannot mix two parameter sets within one
        // decode.
        val p = params
        val cands = candidates(pts, count, keys, dict, extra, p) ?: return listOf()
        if (cands.isEmpty()) return listOf()
        val sorted = cands.sortedBy { it.cost(p) }
        val best = sorted[0].cost(p); val out = ArrayList<String>(MAX_RESULTS)
        for (c in sorted) {
            // The list is sorted, so once a cost passes the cutoff all later ones do too; with
            // best 1.2, words costing over 3.7 are dropped.
            if (out.size >= MAX_RESULTS || c.cost(p) > best + 2.5f) break
            // The cheapest spelling of a word wins, since candidates arrive in cost order.
            if (out.none { it.equals(c.word, ignoreCase = true) }) out.add(c.word)
        }
        return out
    }

    /**
     * Scores every dictionary and extra word whose first and last letters are near the
     * gesture's start and end keys and that passes the length, endpoint and letter-miss
     * limits. The result is unsorted. Returns null when the gesture has too few points
     * or too little movement, the key map is empty, or no start/end key is found.
     */
    fun candidates(pts: FloatArray, count: Int, keys: KeyMap, dict: WordDict,
                   extra: List<Extra>?, p: Params): List<Candidate>? {
        if (count < 4 || keys.isEmpty()) return null
        // Clamped to at least 1 so a zero or tiny key width cannot blow up the division.
        val kw = keys.keyWidth.coerceAtLeast(1f)
        // pts is interleaved x,y and must hold at least count * 2 values.
        val user = FloatArray(count * 2) { pts[it] / kw }
        val userLen = polyLength(user, count)
        // Under 0.3 key widths of travel is treated as a tap, not a swipe.
        if (userLen < 0.3f) return null
        val uRes = resample(user, count, SAMPLES) ?: return null
        // Copied because normalising works in place, and the raw samples are still needed for DTW
        // and the endpoints.
        val uShape = uRes.copyOf().also { normalizeShapeInPlace(it) }
        val uCorn = corners(uRes, SAMPLES, CORNER_COS).toFloat()
        val sx = uRes[0]; val sy = uRes[1]
        val ex = uRes[SAMPLES * 2 - 2]; val ey = uRes[SAMPLES * 2 - 1]
        // Key centres are in pixels, so the point and radii are scaled back by kw before the
        // search.
        val startSet = nearKeys(sx * kw, sy * kw, keys, p.startR * kw, p.sureR * kw)
        val endSet = nearKeys(ex * kw, ey * kw, keys, p.endR * kw, 0f)
        if (startSet.isEmpty() || endSet.isEmpty()) return null
        val out = ArrayList<Candidate>(256)

        // Buffers reused for every scored word.
        val ideal = FloatArray(128)
        val idealRes = FloatArray(SAMPLES * 2)
        val idealShape = FloatArray(SAMPLES * 2)
        val dtwPrev = FloatArray(SAMPLES)
        val dtwCur = FloatArray(SAMPLES)
        val dtwMaxOut = FloatArray(1)
        // Full 32 x 32 back-pointer grid, though only cells inside the band are written.
        val backPtr = ByteArray(SAMPLES * SAMPLES)

        fun score(word: String, norm: String, rarity: Float) {
            // Ideal key chain: repeated letters collapse to one point; a missing key
            // or a letter appearing three times in a row rejects the word.
            var np = 0; var lastCh = '\u0000'; var last2 = '\u0000'
            for (ch in norm) {
                if (!keys.has(ch)) return
                // Three equal letters in a row reject the word: on the second repeat both lastCh
                // and last2 equal ch.
                if (ch == lastCh && ch == last2) return
                last2 = lastCh
                // At most 64 points fit in ideal; longer chains keep their first 64 points and
                // stop.
                if (ch != lastCh) { if (np * 2 + 1 >= ideal.size) break; ideal[np * 2] = keys.x(ch) / kw; ideal[np * 2 + 1] = keys.y(ch) / kw; np++; lastCh = ch }
            }
            if (np < 1) return
            val ends = hypot(ideal[0] - sx, ideal[1] - sy) + hypot(ideal[(np - 1) * 2] - ex, ideal[(np - 1) * 2 + 1] - ey)
            // A single-point chain, as with "aa", has no length; every sample sits on that key.
            val iLen = if (np == 1) { for (s in 0 until SAMPLES) { idealRes[s * 2] = ideal[0]; idealRes[s * 2 + 1] = ideal[1] } ; 0f } else polyLength(ideal, np)
            // The +0.5 avoids ln(0) for a zero-length chain and damps the ratio on short paths;
            // user 3.5 against ideal 1.5 gives ln(4 / 2) ≈ 0.69.
            val len = abs(ln((userLen + 0.5f) / (iLen + 0.5f)))
            if (len > p.maxLen || ends > p.maxEnds) return
            val loc = letterMisses(ideal, np, user, count, p.locFree)
            if (loc > p.maxLoc) return
            // Fails when distinct letters share one key centre, giving a zero-length chain.
            if (np >= 2) { resampleInto(ideal, np, SAMPLES, idealRes) ?: return }
            val dtw = dtw(uRes, idealRes, dtwPrev, dtwCur, dtwMaxOut, backPtr)
            val dtwMax = dtwMaxOut[0]
            System.arraycopy(idealRes, 0, idealShape, 0, SAMPLES * 2)
            var shape: Float = 0f
            if (np >= 2) { normalizeShapeInPlace(idealShape); shape = meanDist(uShape, idealShape) }
            // The user path has 32 samples and uses step 2, while short key chains use step 1.
            val corn = abs(corners(ideal, np, CORNER_COS) - uCorn)
            out.add(Candidate(word, dtw, shape, loc, len, ends, dtwMax, corn, rarity, np))
        }

        val lm = dict.maxLn
        for (j in 0 until dict.size) {
            val len = dict.lenAt(j)
            if (len < 2) continue
            // A cheap first/last letter filter before any scoring.
            if (!startSet.contains(dict.pathCharAt(j, 0)) || !endSet.contains(dict.pathCharAt(j, len - 1))) continue
            // A word with weight 1 has no rarity cost.
            score(dict.wordAt(j), dict.pathAt(j), (1f - dict.weightAt(j)) * lm)
        }
        for (pe in extra ?: listOf()) {
            // Matched in normalised form, but the caller's original spelling is returned.
            val word = WordDict.normalize(pe.word)
            if (word.length < 2) continue
            if (!startSet.contains(word[0]) || !endSet.contains(word[word.length - 1])) continue
            score(pe.word, word, pe.rarity)
        }
        return out
    }

    /**
     * Counts corners on a polyline of [n] points: points where the cosine of the turn
     * is below [cosLimit], at least one step apart.
     */
    private fun corners(a: FloatArray, n: Int, cosLimit: Float): Int {
        if (n < 3) return 0
        // Step 2 on longer polylines smooths jitter. A cosine under 0.5 is a turn sharper than 60
        // degrees.
        val step = if (n > 8) 2 else 1; var cnt = 0; var last = -10
        for (i in step until n - step) {
            val ax = a[i * 2] - a[(i - step) * 2]; val ay = a[i * 2 + 1] - a[(i - step) * 2 + 1]
            val bx = a[(i + step) * 2] - a[i * 2]; val by = a[(i + step) * 2 + 1] - a[i * 2 + 1]
            val la = sqrt(ax * ax + ay * ay); val lb = sqrt(bx * bx + by * by)
            if (la < 1e-4f || lb < 1e-4f) continue
            val cos = (ax * bx + ay * by) / (la * lb)
            if (cos < cosLimit && i - last > step) { cnt++; last = i }
        }
        return cnt
    }

    // ---------- Distances ----------

    /**
     * How badly the gesture skips the ideal's letters: for each key letter, the
     * closest approach of a gesture segment to it, minus [free] — so real hits cost
     * ~0 and a bypassed letter costs its full miss distance. Letters are searched in
     * order along the gesture.
     */
    private fun letterMisses(ideal: FloatArray, np: Int, user: FloatArray, count: Int, free: Float): Float {
        var pos = 0; var miss = 0f
        for (k in 0 until np) {
            val kx = ideal[k * 2]; val ky = ideal[k * 2 + 1]
            var best = Float.MAX_VALUE; var bestPos = pos
            // Greedy: the scan stops at the first segment within free, even if a later one is
            // closer.
            for (i in pos until count - 1) {
                val d = segDist(kx, ky, user[i * 2], user[i * 2 + 1], user[(i + 1) * 2], user[(i + 1) * 2 + 1])
                if (d < best) { best = d; bestPos = i }
                if (d <= free) break
            }
            // Past the last segment, the distance to the final gesture point is used.
            if (pos >= count - 1) { best = hypot(kx - user[(count - 1) * 2], ky - user[(count - 1) * 2 + 1]); bestPos = count - 1 }
            // The next letter is searched from here on, keeping letter order. Consecutive letters
            // may share a segment.
            pos = bestPos
            val m = best - free
            if (m > 0f) miss += m
        }
        // Mean miss per letter; the caller guarantees np >= 1.
        return miss / np
    }

    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val vx = bx - ax; val vy = by - ay
        val l2 = vx * vx + vy * vy
        // A zero-length segment is treated as a point. t is clamped so the nearest point stays on
        // the segment.
        val t = if (l2 <= 1e-9f) 0f else (((px - ax) * vx + (py - ay) * vy) / l2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * vx), py - (ay + t * vy))
    }

    private fun polyLength(a: FloatArray, n: Int): Float {
        var len = 0f
        for (i in 0 until n - 1) len += hypot(a[(i + 1) * 2] - a[i * 2], a[(i + 1) * 2 + 1] - a[i * 2 + 1])
        return len
    }

    /** Keys whose centres lie within [radius] of the point; just the nearest key
     *  instead when none is within [radius] or the nearest is within [sure]. */
    private fun nearKeys(x: Float, y: Float, keys: KeyMap, radius: Float, sure: Float): Set<Char> {
        val res = HashSet<Char>(8)
        var bestCh = '\u0000'; var bestD = Float.MAX_VALUE
        for (ch in keys.keys()) {
            val d = hypot((keys.x(ch) - x).toDouble(), (keys.y(ch) - y).toDouble()).toFloat()
            if (d <= radius) res.add(ch)
            if (d < bestD) { bestD = d; bestCh = ch }
        }
        // The nearest key alone is returned when nothing is in radius or it is within sure. With
        // sure = 0 this needs an exact centre hit.
        if (bestCh != '\u0000' && (res.isEmpty() || bestD <= sure)) return setOf(bestCh)
        return res
    }

    // ---------- Resampling / normalisation ----------

    /** Resamples [count] points to [n] evenly spaced points; null if the path has no length. */
    fun resample(pts: FloatArray, count: Int, n: Int): FloatArray? {
        val out = FloatArray(n * 2)
        return out.takeIf { resampleInto(pts, count, n, out) != null }
    }

    private fun resampleInto(pts: FloatArray, count: Int, n: Int, out: FloatArray): Unit? {
        if (count < 2) return null
        val total = polyLength(pts, count)
        if (total <= 0f) return null
        // n points span n - 1 intervals; total 6.2 with n = 32 gives step 0.2.
        val step = total / (n - 1)
        out[0] = pts[0]
        out[1] = pts[1]
        var seg = 0; var segPos = 0f
        var segLen = hypot(pts[2] - pts[0], pts[3] - pts[1])
        for (s in 1 until n - 1) {
            var need = step
            while (need > 0f) {
                val left = segLen - segPos
                // On the last segment any overshoot from rounding is absorbed here and clamped
                // below.
                if (left > need || seg >= count - 2) { segPos += need; need = 0f } else {
                    need -= left; seg++; segPos = 0f
                    segLen = hypot(pts[(seg + 1) * 2] - pts[seg * 2], pts[(seg + 1) * 2 + 1] - pts[seg * 2 + 1])
                    // Keeps the division by segLen below finite for repeated points.
                    if (segLen <= 0f) segLen = 1e-4f
                }
            }
            val t = (segPos / segLen).coerceIn(0f, 1f)
            out[s * 2] = pts[seg * 2] + (pts[(seg + 1) * 2] - pts[seg * 2]) * t
            out[s * 2 + 1] = pts[seg * 2 + 1] + (pts[(seg + 1) * 2 + 1] - pts[seg * 2 + 1]) * t
        }
        // Pins the last sample to the true end, whatever the float drift.
        out[(n - 1) * 2] = pts[(count - 1) * 2]
        out[(n - 1) * 2 + 1] = pts[(count - 1) * 2 + 1]
        return Unit
    }

    /** Centres a sampled path on its mean and scales it by its larger extent (at least 1). */
    private fun normalizeShapeInPlace(a: FloatArray) {
        var cx = 0f; var cy = 0f
        var minx = Float.MAX_VALUE; var maxx = -Float.MAX_VALUE
        var miny = Float.MAX_VALUE; var maxy = -Float.MAX_VALUE
        for (i in 0 until SAMPLES) {
            val x = a[i * 2]; val y = a[i * 2 + 1]
            cx += x; cy += y
            if (x < minx) minx = x; if (x > maxx) maxx = x
            if (y < miny) miny = y; if (y > maxy) maxy = y
        }
        cx /= SAMPLES; cy /= SAMPLES
        // A single factor for both axes keeps the aspect ratio. The floor of 1 stops small paths
        // from being blown up.
        val s = max(max(maxx - minx, maxy - miny), 1f)
        for (i in 0 until SAMPLES) {
            a[i * 2] = (a[i * 2] - cx) / s
            a[i * 2 + 1] = (a[i * 2 + 1] - cy) / s
        }
    }

    // ---------- DTW ----------

    /**
     * Banded DTW between two sampled paths. Returns the total cost divided by the
     * number of samples and writes the largest point distance along the warping path
     * to maxOut[0]. [from] holds the back-pointers: 1 = left, 2 = up, 3 = diagonal.
     */
    private fun dtw(a: FloatArray, b: FloatArray, prev: FloatArray, cur: FloatArray, maxOut: FloatArray, from: ByteArray): Float {
        val n = SAMPLES
        val band = DTW_BAND
        val inf = Float.MAX_VALUE / 4  // large, yet safe to add a distance to

        // First row
        var acc = 0f
        for (j in 0 until n) {
            acc += dist(a, 0, b, j)
            // Row 0 matches a[0] against b[0..j]; cells beyond the band are unreachable.
            prev[j] = if (j <= band) acc else inf
            from[j] = 1
        }

        for (i in 1 until n) {
            // Column 0 is filled separately, and only while it lies inside the band.
            val lo = maxOf(1, i - band); val hi = minOf(n - 1, i + band)
            for (j in 0 until lo) cur[j] = inf
            if (lo == 1) {
                // Column 0 can only be reached from above.
                cur[0] = prev[0] + dist(a, i, b, 0)
                from[i * n] = 2
            }
            for (j in lo..hi) {
                val d = dist(a, i, b, j)
                var best = prev[j - 1]; var bp: Byte = 3
                if (prev[j] < best) { best = prev[j]; bp = 2 }
                if (cur[j - 1] < best) { best = cur[j - 1]; bp = 1 }
                cur[j] = d + best
                from[i * n + j] = bp
            }
            for (j in hi + 1 until n) cur[j] = inf
            // After the last row, prev[n - 1] holds the total cost of the full warping path.
            System.arraycopy(cur, 0, prev, 0, n)
        }

        // Backtrack for the largest step distance
        var i = n - 1; var j = n - 1; var maxEdge = 0f
        do {
            val d = dist(a, i, b, j)
            if (d > maxEdge) maxEdge = d
            if (i == 0 && j == 0) break
            // Walks the stored pointers back from the final cell, so maxEdge covers only cells on
            // the chosen path.
            when (from[i * n + j].toInt()) { 1 -> j--; 2 -> i--; else -> { i--; j-- } }
        } while (i >= 0 && j >= 0)
        maxOut[0] = maxEdge
        // Divided by n so the cost is per sample, independent of SAMPLES.
        return prev[n - 1] / n
    }

    private fun dist2(a: FloatArray, i: Int, b: FloatArray, j: Int): Float {
        val dx = a[i * 2] - b[j * 2]; val dy = a[i * 2 + 1] - b[j * 2 + 1]
        return dx * dx + dy * dy
    }

    private fun dist(a: FloatArray, i: Int, b: FloatArray, j: Int): Float {
        val dx = a[i * 2] - b[j * 2]; val dy = a[i * 2 + 1] - b[j * 2 + 1]
        return sqrt(dx * dx + dy * dy)
    }

    private fun meanDist(a: FloatArray, b: FloatArray): Float {
        // Mean distance between corresponding samples of two normalised paths.
        var sum = 0f
        for (p in 0 until SAMPLES) sum += dist(a, p, b, p)
        return sum / SAMPLES
    }

    // ---------- Tuning --------------------------------------------------------------------------

    const val SAMPLES = 32                  // fixed-length resampled path
    private const val MAX_RESULTS = 6       // maximum number of decoded words
    private const val DTW_BAND = 10         // Sakoe-Chiba band width (+/-) for DTW
    private const val CORNER_COS = 0.5f     // turn cosine below this counts as a corner
}

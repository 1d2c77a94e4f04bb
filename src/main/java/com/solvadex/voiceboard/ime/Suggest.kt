/*
 * Turns the text on both sides of the cursor into a word context and ranks the entries for the
 * suggestion strip. context and nextContext both call prevWord to find the left neighbour and the
 * sentence state, and pack the result into a Ctx. candidates reads that Ctx and hands empty words
 * on to predictions. Both builders gather entries in a LinkedHashMap keyed by a case-folded form,
 * so the order of the add calls is the ranking and the first spelling added wins. distance is
 * shared by the fuzzy personal-word filter and isCorrection.
 */
package com.solvadex.voiceboard.ime

import com.solvadex.voiceboard.core.Lm
import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.swipe.WordDict
import kotlin.math.abs

/**
 * Word context + suggestion logic for the suggestion strip.
 *
 * [context] works on the two halves of the text around the cursor and figures out
 * the word being edited — including one sitting left of up to three trailing
 * punctuation marks. [candidates] then builds the strip row: personal fixes,
 * personal dictionary / fuzzy / swipe alternatives, model hits, then dictionary
 * completions and near matches.
 */
object Suggest {

    /**
     * A snapshot of the text around the cursor. [word] is the word at the cursor,
     * [before] the number of characters from its start to the cursor (including
     * [trailing] punctuation), [after] the number of its letters right of the cursor.
     */
    data class Ctx(
        val word: String,
        val before: Int,
        val after: Int,
        val trailing: String,
        /** True while the cursor sits right at the end of a word that was just typed. */
        val typing: Boolean,
        /** The word starts a sentence. */
        val sentenceStart: Boolean,
        /** Word left of [word], for predictions. */
        val prev: String? = null
    )

    /**
     * A new line counts as a sentence end, so a word at the start of a line is capitalized like
     * one after a period.
     */
    private const val SENTENCE_END = ".!?…\n"
    private const val TRAIL = ".,!?;:…"
    /**
     * prevWord treats a before-text shorter than this as the whole document and a longer one as
     * possibly cut off at its left edge.
     */
    const val WINDOW = 96
    // Soft punctuation that doesn't end a sentence: skipped while looking left, so
    // `you know, about` predicts like `you know about`.
    private const val SOFT = ",;:—–-\"'«»()[]"
    // Model hits with a q at or below this are offered early while typing.
    private const val STRONG_Q = 30

    /**
     * A hyphen or apostrophe counts only between two letters: the apostrophe in "don't" does, the
     * one in "dogs'" at the end of the text does not. The bounds checks keep the neighbour lookups
     * inside the text.
     */
    private fun isWordChar(s: CharSequence, i: Int): Boolean {
        val c = s[i]
        if (c.isLetter()) return true
        return (c == '-' || c == '\'' || c == '’') && i > 0 && i + 1 < s.length &&
            s[i - 1].isLetter() && s[i + 1].isLetter()
    }

    /** Null when there's no word at the cursor or it is longer than 40 characters. */
    fun context(before: CharSequence, after: CharSequence, typedJustNow: Boolean): Ctx? {
        var trailing = ""
        var b = before.length
        // At most three trailing marks are peeled off: "hi?!" gives trailing "?!". In "word...."
        // the fourth dot is left over, is not a word character, and so the result is null.
        if (b > 0 && TRAIL.indexOf(before[b - 1]) >= 0) {
            val end = b
            while (b > 0 && end - b < 3 && TRAIL.indexOf(before[b - 1]) >= 0) b--
            trailing = before.subSequence(b, end).toString()
        }
        val end = b
        // Walks left over word characters; if none are found, b still equals end and there is no
        // word at the cursor.
        while (b > 0 && isWordChar(before, b - 1)) b--
        if (b == end) return null
        // Once the cursor is past punctuation, letters to its right belong to another token, so
        // they are not joined onto the word.
        val afterLen = if (trailing.isNotEmpty()) 0 else after.takeWhile { it.isLetter() }.length
        // The word joins its left part with the letters right of the cursor: before "hel" and
        // after "lo there" give "hello" with after = 2.
        val word = before.subSequence(b, end).toString() + after.subSequence(0, afterLen).toString()
        if (word.length > 40) return null
        val (prev, sentenceStart) = prevWord(before, b)
        // before is measured to the cursor, punctuation included: "hi?" gives before = 3 and word
        // "hi".
        return Ctx(
            word, before.length - b, afterLen, trailing,
            typedJustNow && trailing.isEmpty() && afterLen == 0 &&
                (after.isEmpty() || !after[0].isLetter()),
            sentenceStart, prev
        )
    }

    /**
     * Word before position [from] plus whether a sentence starts there. With nothing
     * before it, the sentence only counts as started when the whole text fits in
     * [WINDOW]; otherwise earlier text may still be part of the same sentence.
     */
    private fun prevWord(before: CharSequence, from: Int): Pair<String?, Boolean> {
        var k = from
        // Skips blanks and soft punctuation, so "know, about" looks past the comma to "know".
        while (k > 0 && (before[k - 1] == ' ' || before[k - 1] == '\u00A0' ||
                before[k - 1] == '\t' || SOFT.indexOf(before[k - 1]) >= 0)) k--
        if (k == 0) return null to (before.length < WINDOW)
        // The word follows a sentence end, so there is nothing to predict from.
        if (SENTENCE_END.indexOf(before[k - 1]) >= 0) return null to true
        // Any other character, a digit for example, ends the search with no neighbour and no
        // sentence start.
        if (!isWordChar(before, k - 1)) return null to false
        var s2 = k
        while (s2 > 0 && isWordChar(before, s2 - 1)) s2--
        // A truncated word at our window edge is a word we can't see in full —
        // feeding it to the model would learn and predict a fragment.
        if (s2 == 0 && before.length >= WINDOW) return null to false
        return before.subSequence(s2, k).toString() to false
    }

    /**
     * The blank position after a word: a prediction context for the NEXT word.
     * Null when a non-whitespace character follows the cursor, or when the text
     * before it doesn't end with a space, no-break space or new line.
     */
    fun nextContext(before: CharSequence, after: CharSequence): Ctx? {
        // Empty before-text passes the check below, and prevWord then reports a sentence start
        // because length 0 is under WINDOW.
        if (after.isNotEmpty() && !after[0].isWhitespace()) return null
        val n = before.length
        if (n > 0 && before[n - 1] != ' ' && before[n - 1] != '\u00A0' && before[n - 1] != '\n') return null
        val (prev, sentence) = prevWord(before, n)
        return Ctx("", 0, 0, "", true, sentence, prev)
    }

    /**
     * How [word] is shown: a lowercase word capitalizes at a sentence start
     * ("viernes" → "Viernes"); English `i` is always I ("i'm" → "I'm").
     */
    fun display(word: String, lang: String, sentenceStart: Boolean): String = when {
        lang == "en" && (word == "i" || word.startsWith("i'")) -> "I" + word.substring(1)
        sentenceStart && word.isNotEmpty() && word[0].isLowerCase() ->
            word[0].uppercaseChar() + word.substring(1)
        else -> word
    }

    /** Next-word predictions for the empty state after a committed word. */
    fun predictions(
        ctx: Ctx, lang: String, dict: WordDict?, lm: Lm?,
        limit: Int = 8
    ): List<String> {
        // The limit is checked before insertion, so repeats never use up a slot. The first case
        // form added for a lowercase key is the one kept.
        val out = LinkedHashMap<String, String>()
        fun add(w: String) {
            if (out.size < limit && w.isNotBlank()) {
                val d = display(w, lang, ctx.sentenceStart)
                out.putIfAbsent(d.lowercase(), d)
            }
        }
        val mine = UserDict.nextLinks(ctx.prev, ctx.sentenceStart, lang, "", 4)
        val model = if (dict != null && lm != null)
            lm.predict(ctx.prev, ctx.sentenceStart, dict, "", limit)
        else emptyList()
        // Personal pairs seen at least twice lead, then the model's top two, then
        // the rarer personal pairs, then the rest of the model.
        mine.filter { it.count >= 2 }.forEach { add(it.next) }
        // With limit 8, two strong personal pairs, two model words, the weak pairs, then the
        // remaining model words fill the list in that order.
        model.take(2).forEach { add(it.word) }
        mine.filter { it.count < 2 }.forEach { add(it.next) }
        model.drop(2).forEach { add(it.word) }
        return out.values.toList()
    }

    /** The strip summary for [ctx]: an empty context asks for predictions, not edits. */
    fun candidates(
        ctx: Ctx, lang: String, dict: WordDict?,
        swipeAlts: List<String>?, lm: Lm? = null, limit: Int = 8
    ): List<String> {
        val w = ctx.word
        // An empty word means the cursor sits at a blank position from nextContext.
        if (w.isEmpty()) return predictions(ctx, lang, dict, lm, limit)
        val low = WordDict.normalize(w)
        val out = LinkedHashMap<String, String>()   // ordered, dedup (case-insensitive)
        fun add(c: String) {
            // The exact typed word is never offered back, but a different-case form of it is.
            if (out.size < limit && c.isNotBlank() && c != w) {
                // A case-only difference is taken as-is, with its stored case; a real
                // correction carries the case shape of the original word instead.
                val d = if (c.equals(w, true)) c else UserDict.matchCase(w, c)
                // A case-only variant is keyed by its own spelling, so "Paris" and "PARIS" for
                // typed "paris" are kept as separate entries. A real correction is keyed by its
                // lowercase form.
                out.putIfAbsent(if (c.equals(w, true)) d else d.lowercase(), d)
            }
        }

        // what I actually typed here before
        UserDict.fixesFor(w, lang).forEach(::add)

        // Computed once and used twice: strong hits are added early and the rest near the end.
        // Earlier additions block repeats.
        val lmHits = if (ctx.typing && dict != null && lm != null)
            lm.predict(ctx.prev, ctx.sentenceStart, dict, low, 4)
        else emptyList()

        // Successor and strong-model entries appear only while the word is still being typed.
        if (ctx.typing) {
            // your own learned successor of the left neighbour
            UserDict.nextsFor(ctx.prev, ctx.sentenceStart, lang, low, 3).forEach(::add)
            // strong model hits right away; the rest come further down
            lmHits.filter { it.q <= STRONG_Q }.forEach { add(it.word) }
        }

        // the most recent personal words that complete or nearly match the typed word
        val maxD = if (low.length <= 3) 1 else 2
        // Entries are ranked by last use, newest first, and only three are taken. The fuzzy branch
        // needs at least three letters, the same first letter and a distance within maxD: 1 for
        // words up to three letters, else 2.
        UserDict.all(lang).asSequence()
            .filter {
                val wlow = WordDict.normalize(it.word)
                // proper prefix → autocomplete; otherwise look like a fix of the word
                // just typed — never drag in an unrelated word by mere recency
                ctx.typing && wlow.length > low.length && wlow.startsWith(low) ||
                    low.length >= 3 && wlow != low &&
                    wlow.firstOrNull() == low.firstOrNull() && distance(wlow, low, maxD) <= maxD
            }
            .sortedByDescending { it.last }.take(3)
            .map { it.word }.forEach(::add)

        // Swipe alternatives come most recently used first.
        swipeAlts?.sortedByDescending { UserDict.lastUsed(it, lang) }?.forEach(::add)

        // This applies only after the word is finished, is at least three letters long and starts
        // lowercase.
        if (dict != null && !ctx.typing && w.length >= 3 && w[0].isLowerCase()) {
            val title = if (w.isNotEmpty()) w[0].uppercaseChar() + w.substring(1) else w
            // an all-letter word missing from the dictionary is also offered capitalized
            if (w.all { it.isLetter() } && dict.rankOf(low) < 0)
                // "berlin" → "Berlin": the two differ only by case, so add keeps the capitalized
                // spelling rather than matching it to the typed case.
                add(title)
        }
        // Hits already added as strong entries are dropped again by the key check.
        lmHits.forEach { add(it.word) }   // the remaining model hits

        // dictionary completions while typing, then near matches
        if (dict != null) {
            // Prefix completions are offered only while typing; near matches also apply to
            // finished words of two or more letters.
            if (ctx.typing) dict.withPrefix(low, 4).forEach(::add)
            if (low.length >= 2) dict.near(low, maxD, 4).forEach(::add)
        }
        return out.values.toList()
    }

    /**
     * True when [w] differs from [origin] by more than case, both have at least four
     * characters, their distance stays within a length-dependent cap, and [w] is
     * either capitalized or [known].
     */
    fun isCorrection(origin: String, w: String, known: (String) -> Boolean): Boolean {
        // Words under four characters and case-only changes never count as corrections.
        if (origin.length < 4 || w.length < 4 || w.equals(origin, true)) return false
        val low = WordDict.normalize(origin)
        val dl = WordDict.normalize(w)
        // The cap grows with the candidate's length: a six-letter candidate allows distance 2, a
        // thirteen-letter one allows 4.
        val maxD = when {
            dl.length <= 4 -> 1
            dl.length <= 8 -> 2
            dl.length <= 12 -> 3
            else -> 4
        }
        if (distance(low, dl, maxD) > maxD) return false
        // accept capitalized words or ones the caller knows
        return w.first().isUpperCase() || known(w)
    }

    /**
     * Damerau–Levenshtein distance: insertion, deletion, substitution and adjacent
     * transposition each cost 1; returns cap+1 as soon as a whole row exceeds [cap].
     */
    fun distance(a: String, b: String, cap: Int): Int {
        // The length difference alone is a lower bound on the distance, so a larger gap fails
        // without building any rows.
        if (abs(a.length - b.length) > cap) return cap + 1
        val m = b.length
        // Three rows rotate: p2 is two rows back (needed for transpositions), p is the previous
        // row and c is the current one.
        var p2 = IntArray(m + 1)
        // Row zero holds j, the cost of building the first j characters of b from nothing.
        var p = IntArray(m + 1) { it }
        var c = IntArray(m + 1)
        for (i in 1..a.length) {
            c[0] = i
            var rowMin = i
            for (j in 1..m) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                var v = minOf(p[j] + 1, minOf(c[j - 1] + 1, p[j - 1] + cost))
                // Swapped neighbours such as "teh" against "the" cost 1 through the row two steps
                // back, not 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                    v = minOf(v, p2[j - 2] + 1)
                c[j] = v
                if (v < rowMin) rowMin = v
            }
            // After an early exit, the caller only learns that the distance is above cap, not its
            // exact value.
            if (rowMin > cap) return cap + 1
            // The rotation reuses the arrays, leaving the finished row in p.
            val t = p2; p2 = p; p = c; c = t
        }
        // When a is empty the loop never runs, and p[m] equals b.length.
        return p[m]
    }
}

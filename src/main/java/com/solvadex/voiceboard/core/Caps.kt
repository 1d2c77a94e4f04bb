package com.solvadex.voiceboard.core

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

/**
 * Расстановка заглавных букв в надиктованном тексте: начало предложения, имена из словаря
 * и слова, отмеченные внешним признаком [fix]`.proper`.
 * Словари имён лежат в ассетах names/<язык>.dict (gzip, форма на строку); в памяти каждый хранится
 * как отсортированный LongArray хэшей FNV-1a.
 */
object Caps {
    private const val TAG = "Voiceboard"
    private const val END = ".!?…"                 // допустимый конец предыдущего предложения
    private const val CLOSE = "»\"'”’)]"           // закрывающие обёртки, их пролезаем насквозь
    private const val OPEN = "«\"'([“‘"            // открывающие — тоже (новое предложение)

    private val sets = ConcurrentHashMap<String, LongArray>()   // ru/en → отсортированные хэши форм

    // всё, что не русский, проверяется по английскому словарю
    private fun setId(lang: String) = if (lang != "ru") "en" else "ru"

    fun load(context: Context) {
        for (lang in listOf("ru", "en")) {
            // Loaded sets are kept; a language that failed to load is retried on the next call.
            if (sets.containsKey(lang)) continue
            runCatching {
                val t = System.currentTimeMillis()
                val dict = context.assets.open("names/$lang.dict")
                val n = dict.use { loadStream(lang, it) }
                Log.i(TAG, "names/$lang: $n форм за ${System.currentTimeMillis() - t} мс")
            }.onFailure { Log.w(TAG, "names/$lang.dict: не прочитан", it) }
        }
    }

    /** Читает gzip-поток (по форме на строку) в сет [id]; возвращает число прочитанных форм. */
    @Throws(IOException::class)
    fun loadStream(id: String, stream: InputStream): Int {
        var arr = LongArray(150_000)
        var n = 0
        GZIPInputStream(stream).bufferedReader().forEachLine { line ->
            if (line.isEmpty()) return@forEachLine
            if (n == arr.size) arr = arr.copyOf(n * 2)
            arr[n++] = hash(line)
        }
        // Trim the unused tail before sorting, otherwise its zero slots would sort in among real
        // hashes.
        arr = arr.copyOf(n)
        arr.sort()
        // The set is published only after the whole stream is read; a failure leaves the previous
        // one in place.
        sets[id] = arr
        return n
    }

    fun loaded(lang: String) = sets.containsKey(setId(lang))

    fun hash(s: String): Long {
        var h = -0x340d631b7bdddcdbL                // 14695981039346656037 (FNV-1a offset)
        // 64-bit FNV-1a over UTF-16 char codes, not bytes; multiplication overflow wraps. Equal
        // hashes count as a match, so a collision makes a word a name.
        for (c in s) h = (h xor c.code.toLong()) * 0x100000001b3L
        return h
    }

    fun isName(word: String, lang: String): Boolean {
        val set = sets[setId(lang)] ?: return false
        // Lookup is by lowercase form, so only lowercase dictionary lines can match.
        val w = word.lowercase()
        return set.binarySearch(hash(w)) >= 0
    }

    /** Слово — начало предложения? Пустой текст и перевод строки тоже считаются началом. */
    fun sentenceStart(before: CharSequence?): Boolean {
        if (before == null) return true
        var i = before.length
        // Consumes one space, tab or NBSP per call by moving i; the empty loops below eat a whole
        // run.
        fun space() = i > 0 && (before[i - 1].let { it == ' ' || it == '\u00a0' || it == '\t' }).also { if (it) i-- }
        while (space()) {}                               // пробелы перед словом
        while (i > 0 && before[i - 1] in OPEN) i--       // открывающую обёртку перепрыгиваем
        while (space()) {}
        if (i == 0) return true
        while (i > 0 && before[i - 1] in CLOSE) i--      // закрывающие обёртки — насквозь
        if (i == 0) return true
        return before[i - 1].let { it == '\n' || it in END }
    }

    /** Проход по всему тексту: регистр первого слова, слов после конца предложения и имён. */
    fun fix(
        text: String,
        lang: String,
        sentenceStart: Boolean,
        /** Дополнительный признак собственного имени: такое слово пишется с заглавной. */
        proper: (String) -> Boolean = { false },
    ): String {
        val out = StringBuilder(text.length)
        var i = 0
        var first = true
        var afterEnd = false                             // предыдущее слово кончило предложение (точка/!/?/…)
        while (i < text.length) {
            val c = text[i]
            // Digits also reset afterEnd: in "3.5 км" the '5' clears the flag set by '.'.
            if (!c.isLetter()) {
                // после знака конца предложения следующее слово — с большой; пробелы и обёртки
                // этот признак не сбрасывают, остальные знаки — сбрасывают
                if (c in END) afterEnd = true
                else if (!c.isWhitespace() && c !in CLOSE && c !in OPEN) afterEnd = false
                out.append(c); i++; continue
            }
            var j = i
            // A hyphen or apostrophe joins only when a letter follows: "Нью-Йорк" is one word, a
            // trailing "-" is not.
            while (j < text.length && (text[j].isLetter() ||
                    (text[j].isJoiner() && j + 1 < text.length && text[j + 1].isLetter()))) j++
            val w = text.substring(i, j)
            // Inside a sentence, dictionary names apply only to Russian; otherwise only proper
            // marks them.
            val nameHere = lang == "ru" && isName(w, lang)
            out.append(if (first) fixFirst(w, lang, sentenceStart, proper)
                // не первое слово: с большой после конца предложения, иначе — только слова,
                // отмеченные proper, и имена из словаря (словарь здесь — только для русского)
                else if (afterEnd) upperFirst(w)
                else if (w[0].isLowerCase() && (proper(w) || nameHere)) upperFirst(w)
                else w)
            first = false
            afterEnd = false
            i = j
        }
        return out.toString()
    }

    private fun fixFirst(w: String, lang: String, sentenceStart: Boolean, proper: (String) -> Boolean): String {
        // аббревиатуры (все буквы с большой: ООН, WHO, ИИ) не трогаем
        if (isAbbrev(w)) return w
        // имя из словаря или слово, отмеченное proper, — с большой
        if (isName(w, lang) || proper(w)) return upperFirst(w)
        if (sentenceStart) return upperFirst(w)
        // одиночную заглавную в начале не в начале предложения снимаем
        if (w[0].isUpperCase() && w.drop(1).none { it.isUpperCase() })
            return w[0].lowercaseChar() + w.substring(1)
        return w
    }

    private fun Char.isJoiner() = this == '-' || this == '\'' || this == '\u2019'  // сложносоставное и элизии в слове не рвём

    /**
     * A single letter such as "Я" is not an abbreviation.
     */
    private fun isAbbrev(w: String) = w.length >= 2 && w.none { it.isLetter() && !it.isUpperCase() }

    /**
     * w is never empty here, since words start at a letter.
     */
    private fun upperFirst(w: String): String = if (w[0].isUpperCase()) w else w[0].uppercaseChar() + w.substring(1)
}

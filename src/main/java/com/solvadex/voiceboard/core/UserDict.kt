package com.solvadex.voiceboard.core

import android.content.Context
import android.util.Log
import com.solvadex.voiceboard.swipe.SwipeDecoder
import com.solvadex.voiceboard.swipe.WordDict
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.ln

/**
 * Персональный пользовательский словарь: слова, которыми владелец реально пишет,
 * исправления, которым он научил диктовку, и пары соседних слов.
 *
 * Хранится в файле userdict.tsv:
 *   W <word> <lang> <count> <lastTs>        — частое слово
 *   C <from> <to> <lang> <count> <lastTs>   — исправление
 *   B <prev> <next> <lang> <count> <lastTs> — пара слов
 */
object UserDict {
    private const val TAG = "Voiceboard"
    private const val MAX_WORDS = 3000
    private const val MAX_FIXES = 1000
    private const val MAX_PAIRS = 4000

    // Пары слов: prev "^" означает начало предложения. nextsFor() — лучшие
    // кандидаты после слова, по желанию отфильтрованные по префиксу следующего.
    const val SENTENCE = "^"

    class Entry(val word: String, val lang: String, var count: Int, var last: Long)
    class Fix(val from: String, val to: String, val lang: String, var count: Int, var last: Long)
    class Link(val prev: String, val next: String, val lang: String, var count: Int, var last: Long)

    private val words = HashMap<String, Entry>()            // lowercase → Entry
    private val fixes = HashMap<String, MutableList<Fix>>() // lowercase-from → fixes
    private val pairs = HashMap<String, Link>()             // "lang\u0001prev\u0001next" → Link

    @Volatile private var loaded = false
    // Changes with any add/clear. Heavy views (swipeExtras/hotwords)
    // are recomputed ONLY when the dictionary actually changed.
    @Volatile var version = 0; private set
    private var file: File? = null
    private val io = Executors.newSingleThreadExecutor()
    private val extrasCache = HashMap<String, Pair<Int, List<SwipeDecoder.Extra>>>()
    private val hotCache = HashMap<String, Pair<Int, String>>()

    private fun key(lang: String, w: String) = lang + '\u0001' + w.lowercase()

    private fun pkey(lang: String, prev: String, next: String): String =
        lang + '\u0001' + prev.lowercase() + '\u0001' + next.lowercase()

    /** Загружает файл. Идемпотентно. */
    @Synchronized fun load(context: Context) {
        if (loaded) return
        val f = File(context.filesDir, "userdict.tsv")
        file = f
        if (f.isFile) runCatching {
            f.forEachLine { line ->
                val p = line.split('\t')
                when {
                    p.size >= 5 && p[0] == "W" ->
                        words[key(p[2], p[1])] = Entry(p[1], p[2], p[3].toIntOrNull() ?: 1, p[4].toLongOrNull() ?: 0L)
                    p.size >= 6 && p[0] == "C" ->
                        fixes.getOrPut(key(p[3], p[1])) { ArrayList() }.add(
                            Fix(p[1], p[2], p[3], p[4].toIntOrNull() ?: 1, p[5].toLongOrNull() ?: 0L))
                    p.size >= 6 && p[0] == "B" ->
                        pairs[pkey(p[3], p[1], p[2])] = Link(p[1], p[2], p[3], p[4].toIntOrNull() ?: 1, p[5].toLongOrNull() ?: 0L)
                }
            }
        }.onFailure { Log.w(TAG, "userdict: не прочитан", it) }
        // This is set even after a read failure, so load() does not retry in that case.
        loaded = true
        Log.i(TAG, "userdict: слов ${words.size}, исправлений ${fixes.values.sumOf { it.size }}, пар ${pairs.size}")
    }

    private fun touch() {
        version++
        val snapshot = synchronized(this) {
            val sb = StringBuilder()
            // Only the 3000 most recently used words are saved. The in-memory map keeps everything
            // until the next load.
            words.values.sortedByDescending { it.last }.take(MAX_WORDS)
                .forEach { sb.append("W\t").append(it.word).append('\t').append(it.lang).append('\t').append(it.count).append('\t').append(it.last).append('\n') }
            fixes.values.flatten().sortedByDescending { it.last }.take(MAX_FIXES)
                .forEach { sb.append("C\t").append(it.from).append('\t').append(it.to).append('\t').append(it.lang).append('\t').append(it.count).append('\t').append(it.last).append('\n') }
            pairs.values.sortedByDescending { it.last }.take(MAX_PAIRS)
                .forEach { sb.append("B\t").append(it.prev).append('\t').append(it.next).append('\t').append(it.lang).append('\t').append(it.count).append('\t').append(it.last).append('\n') }
            sb.toString()
        }
        val f = file ?: return
        // A single-thread executor runs the writes in submission order. The snapshot was built
        // under the lock, and writing to .tmp and then renaming replaces the file as a whole.
        io.execute { runCatching {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(snapshot)
            tmp.renameTo(f)
        }.onFailure { Log.w(TAG, "userdict: не записан", it) } }
    }

    /** Запоминает слово или повышает его счётчик. */
    fun learn(word: String, lang: String) {
        val w = word.trim()
        // Only words of 2..40 characters that contain at least one letter are learned.
        if (w.length < 2 || w.length > 40 || !w.any { it.isLetter() }) return
        synchronized(this) {
            val k = key(lang, w)
            val e = words[k]
            if (e == null) words[k] = Entry(w, lang, 1, System.currentTimeMillis())
            else {
                e.count++; e.last = System.currentTimeMillis()
                // заглавную в имени берём сразу
                if (w != e.word && w.first().isUpperCase()) words[k] = Entry(w, lang, e.count, e.last)
            }
        }
        touch()
    }

    /** Диктовка дала from, владелец поправил на to → запоминаем пару и само to. */
    fun correct(from: String, to: String, lang: String) {
        val a = from.trim(); val b = to.trim()
        if (a.isEmpty() || b.isEmpty() || a == b) return
        synchronized(this) {
            val list = fixes.getOrPut(key(lang, a)) { ArrayList() }
            val f = list.firstOrNull { it.to == b }
            // The source is stored lowercase for lookup, while the target keeps the owner's case.
            if (f == null) list.add(Fix(a.lowercase(), b, lang, 1, System.currentTimeMillis()))
            else { f.count++; f.last = System.currentTimeMillis() }
        }
        // saved even when learn() does not take the word (one letter, digits)
        touch()
        learn(b, lang)
        Log.i(TAG, "userdict: исправление «$a» → «$b»")
    }

    private fun isWordToken(w: String): Boolean {
        // Unlike learn(), single-letter words are accepted here.
        if (w.length !in 1..40) return false
        if (!w.all { it.isLetter() || it == '-' || it == '\'' }) return false
        return w.any { it.isLetter() }
    }

    private fun addPair(prev: String?, sentenceStart: Boolean, next: String, lang: String): Boolean {
        val p = prev?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (sentenceStart) SENTENCE else return false
        val n = next.trim()
        if (!isWordToken(n)) return false
        if (p != SENTENCE && !isWordToken(p)) return false
        synchronized(this) {
            val k = pkey(lang, p, n)
            val e = pairs[k]
            if (e == null) {
                // New pairs may grow the map to 6000 (MAX_PAIRS * 3 / 2) before the oldest are
                // dropped back to 4000, so the sort runs about once per 2000 insertions rather
                // than on every one.
                if (pairs.size >= MAX_PAIRS * 3 / 2) {
                    pairs.values.sortedBy { it.last }.take(pairs.size - MAX_PAIRS).forEach {
                        pairs.remove(pkey(it.lang, it.prev, it.next))
                    }
                }
                pairs[k] = Link(p.lowercase(), n, lang, 1, System.currentTimeMillis())
            } else {
                e.count++; e.last = System.currentTimeMillis()
                // As in learn(): a capitalized next replaces the stored form and keeps count and
                // last.
                if (n != e.next && n.first().isUpperCase()) pairs[k] = Link(e.prev, n, lang, e.count, e.last)
            }
        }
        return true
    }

    /**
     * Пара (prev→next); prev=null при sentenceStart ⇒ next — начало предложения.
     * touch() — только если пара действительно добавлена.
     */
    fun learnPair(prev: String?, sentenceStart: Boolean, next: String, lang: String) {
        if (addPair(prev, sentenceStart, next, lang)) touch()
    }

    /**
     * Пакет: разбирает текст на слова и строит пары. Сбрасывает
     * границу на .!?… и переводах строк — через них пары не строим.
     * touch() — один раз в конце, не на каждую пару.
     */
    fun learnPairsFromText(text: String, lang: String, sentenceStart: Boolean = true) {
        var prev: String? = null
        var start = sentenceStart
        var changed = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isLetter() -> {
                    var j = i
                    // A hyphen or apostrophe stays inside a word only when a letter follows it.
                    // "don't" is one word, and "word-" ends before the hyphen.
                    while (j < text.length && (text[j].isLetter() ||
                            (((text[j] == '-' || text[j] == '\'') && j + 1 < text.length && text[j + 1].isLetter())))) j++
                    val w = text.substring(i, j)
                    if (addPair(prev, start, w, lang)) changed = true
                    prev = w; start = false; i = j
                }
                // A sentence end clears prev, so the next word is paired with SENTENCE.
                c == '.' || c == '!' || c == '?' || c == '…' || c == '\n' -> { prev = null; start = true; i++ }
                c.isWhitespace() || c == ',' || c == ';' || c == ':' || c == '—' || c == '-' ||
                        c == '"' || c == '«' || c == '»' -> i++
                else -> { prev = null; start = false; i++ }   // граница: цифра, скобка и т.п. — обрываем цепочку
            }
        }
        if (changed) touch()
    }

    /** Топ продолжений после prev, опционально с префиксом следующего слова. */
    @Synchronized fun nextLinks(
        prev: String?, sentenceStart: Boolean, lang: String, prefixNorm: String, limit: Int
    ): List<Link> {
        val p = (prev?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (sentenceStart) SENTENCE else return emptyList()).lowercase()
        // Every call scans all pairs.
        return pairs.values.asSequence()
            .filter { it.lang == lang && it.prev == p }
            .filter { prefixNorm.isEmpty() ||
                WordDict.normalize(it.next)
                    .let { n -> n.length > prefixNorm.length && n.startsWith(prefixNorm) } }
            .sortedWith(compareByDescending<Link> { it.count }.thenByDescending { it.last })
            .take(limit).toList()
    }

    fun nextsFor(prev: String?, sentenceStart: Boolean, lang: String, prefixNorm: String, limit: Int): List<String> =
        nextLinks(prev, sentenceStart, lang, prefixNorm, limit).map { it.next }

    @Synchronized fun pairCount(): Int = pairs.size

    @Synchronized fun fixesFor(word: String, lang: String): List<String> =
        fixes[key(lang, word)]?.sortedByDescending { it.last }?.map { it.to } ?: emptyList()

    /**
     * Авто-исправление, только если нет неоднозначности: последнее исправление
     * сильное и ни одно другое не встречалось столь же часто; иначе null,
     * пусть бар покажет выбор.
     */
    @Synchronized private fun autoFix(word: String, lang: String, commonSource: Boolean): String? {
        val list = fixes[key(lang, word)] ?: return null
        // The winner is the most recent fix, not the most frequent one, so an older and more
        // frequent fix makes the result ambiguous.
        val best = list.maxByOrNull { it.last } ?: return null
        // Имя с заглавной берём с первого раза, если исходное слово не из
        // общего словаря; иначе нужно не меньше двух одинаковых исправлений.
        val strong = best.count >= 2 || (best.to.first().isUpperCase() && !commonSource)
        if (!strong) return null
        // неоднозначно только если ещё одно исправление настолько же сильное;
        // слабая альтернатива не мешает сильному победителю
        val ambiguous = list.count { it.count >= best.count } > 1
        return if (ambiguous) null else best.to
    }

    /**
     * Прогоняет готовый текст диктовки через выученные исправления, сохраняя
     * регистр. Из текста обратно в память НЕ учимся — чтобы ошибка
     * автоисправления не закрепилась.
     * `dict==null` ⇒ исправления без оглядки на словарь. С dict слово, которое
     * есть в общем словаре, считается обычным: одно исправление на имя его не заменит.
     */
    fun fixText(text: String, lang: String, dict: WordDict? = null): String {
        if (fixes.isEmpty()) return text
        val sb = StringBuilder(text.length + 8)
        var i = 0
        while (i < text.length) {
            if (!text[i].isLetter()) { sb.append(text[i]); i++; continue }
            var j = i
            // A trailing '-' or '\'' becomes part of the token here, so "word-" is looked up as
            // written.
            while (j < text.length &&
                (text[j].isLetter() || text[j] == '-' || text[j] == '\'')) j++
            val w = text.substring(i, j)
            val fix = if (!hasFix(w, lang)) null else
                autoFix(w, lang, dict?.run { rankOf(WordDict.normalize(w), 20000) >= 0 } ?: false)
            // The fix takes on the case of the typed word through matchCase().
            sb.append(fix?.let { matchCase(w, it) } ?: w)
            i = j
        }
        return sb.toString()
    }

    @Synchronized private fun hasFix(word: String, lang: String) = key(lang, word) in fixes

    /** Слова, начинающиеся на префикс, самые свежие первыми. */
    @Synchronized
    fun withPrefix(prefixNorm: String, lang: String, limit: Int): List<String> =
        words.values.asSequence()
            .filter { it.lang == lang && WordDict.normalize(it.word).startsWith(prefixNorm) }
            .sortedWith(compareByDescending<Entry> { it.last })
            .take(limit).map { it.word }.toList()

    @Synchronized fun all(lang: String): List<Entry> =
        words.values.filter { it.lang == lang }

    /**
     * Слова владельца для свайп-декодера. Вес тем ниже, чем чаще слово вводили
     * (логарифм счётчика) и если его вводили в последние трое суток; в пределах 3.0..7.5.
     */
    fun swipeExtras(lang: String): List<SwipeDecoder.Extra> {
        synchronized(this) {
            val cached = extrasCache[lang]
            // The cache is reused only while version has not changed since it was built.
            if (cached != null && cached.first == version) return cached.second
        }
        val built = version
        val now = System.currentTimeMillis()
        val list = all(lang).map { e ->
            val recency = if (now - e.last < 3L * 24 * 3600 * 1000) 1.0f else 0f
            // For example, count 1 used within three days gives 7.5 - 1.2*ln 2 - 1 ≈ 5.67, and
            // count 100 used long ago gives 7.5 - 1.2*ln 101 ≈ 1.96, which is clamped to 3.0.
            val rating = (7.5f - 1.2f * ln(e.count + 1f) - recency).coerceIn(3.0f, 7.5f)
            SwipeDecoder.Extra(e.word, rating)
        }
        synchronized(this) { extrasCache[lang] = built to list }
        return list
    }

    /** Сброс всего словаря — только для тестов и бенчмарков. */
    @Synchronized
    fun clearForTest() {
        words.clear(); fixes.clear(); pairs.clear()
        hotCache.clear(); extrasCache.clear()
        file = null; // не пишем бенчмарк-данные в файл (file=null ⇒ touch() — noop)
        loaded = true; version++
    }

    /** Владелец писал это слово с заглавной (в русском или в латинских языках). */
    @Synchronized fun isProper(word: String, lang: String): Boolean {
        // Every language except "ru" shares the "en", "pt" and "es" entries.
        val langs = if (lang == "ru") listOf("ru") else listOf("en", "pt", "es")
        return langs.any { words[key(it, word)]?.word?.first()?.isUpperCase() == true }
    }

    @Synchronized fun lastUsed(word: String, lang: String): Long =
        words[key(lang, word)]?.last ?: 0L

    /**
     * Имена и исправления владельца, которых нет в общем словаре, через «/»,
     * самые свежие первыми. Только слова нужной письменности (кириллица или нет).
     */
    fun hotwords(
        lang: String,
        dict: WordDict?,
        cyrillic: Boolean = lang == "ru",
    ): String {
        // Before load() or without dict, the result is an empty string, and it is not cached.
        if (dict == null || !loaded) return ""
        synchronized(this) {
            hotCache[lang]?.takeIf { it.first == version }?.let { return it.second }
        }
        val built = version
        val cand = LinkedHashMap<String, Long>()
        synchronized(this) {
            words.values.filter { it.lang == lang && it.word.first().isUpperCase() }
                .forEach { cand[it.word] = maxOf(cand[it.word] ?: 0L, it.last) }
            fixes.values.flatten().filter { it.lang == lang }
                .forEach { cand[it.to] = maxOf(cand[it.to] ?: 0L, it.last) }
        }
        val list = cand.entries.sortedByDescending { it.value }.map { it.key }
            .filter { w -> w.length >= 3 && w.all { it.isLetter() || it == '-' } && w.any { isCyr(it) == cyrillic } }
            .filter { w -> dict.rankOf(WordDict.normalize(w), 20000) < 0 }
            .filter { w -> w.first().isUpperCase() || dict.rankOf(WordDict.normalize(w)) >= 0 }
            .take(150)
        val s = list.joinToString("/")
        synchronized(this) { hotCache[lang] = built to s }
        return s
    }

    /**
     * The Cyrillic block runs from U+0400 to U+04FF.
     */
    private fun isCyr(c: Char) = c in '\u0400'..'\u04FF'

    /** Регистр образца (как ввёл владелец) переносим на вставленное слово. */
    fun matchCase(original: String, word: String): String = when {
        // A word that is already capitalized keeps its own form.
        word.first().isUpperCase() -> word
        // If all letters are uppercase, the whole word is uppercased. A one-character original
        // like "I" only gets its first letter capitalized.
        original.length > 1 && original.none { it.isLetter() && !it.isUpperCase() } ->
            word.uppercase()
        original.first().isUpperCase() ->
            word.replaceFirstChar { it.uppercaseChar() }
        else -> word
    }
}

package com.solvadex.voiceboard.asr

/**
 * Разбор текста на слова и проверка результата распознавания на зацикливание.
 */
object HotwordGuard {
    fun words(text: String): List<String> =
        text.split(*charArrayOf())
            .map { it.trim { c -> !c.isLetterOrDigit() }.lowercase() }
            .filter { it.isNotEmpty() }

    fun hotwordSet(hotwords: String): Set<String> =
        hotwords.split(*charArrayOf()).map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    /** true, если текст похож на зацикливание: повторы слов или одни хотворды. */
    fun suspicious(text: String, hotwords: Set<String>): Boolean {
        val w = words(text)
        if (w.size < 2) return false
        var run = 1
        for (i in 1 until w.size) {
            run = if (w[i] == w[i - 1]) run + 1 else 1
            if (run >= 3) return true                                        // коу,коу,коу
        }
        if (w.size <= 8) {                                                   // короткий хвост
            val top = w.groupingBy { it }.eachCount().values.max()
            if (top >= 3 && top * 2 >= w.size) return true                   // ≥3 повтора и ≥половины
        }
        if (hotwords.isNotEmpty() && w.all { it in hotwords }) return true   // хвост из одних хотвордов
        return false
    }
}

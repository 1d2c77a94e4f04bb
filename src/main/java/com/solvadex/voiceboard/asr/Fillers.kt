package com.solvadex.voiceboard.asr

/**
 * Определяет, состоит ли распознанный текст только из слов-заполнителей.
 */
object Fillers {

    // фразы, которые не считаются речью
    private val SET = setOf(
        "", "", "", "", "",
        "", "", "", "", "", "", "", "", "mm", "", "", "", "", "", "",
        "", "", "", "мм", "ммм",
        "", "", "", "", "", "", "", "", "", "",
    )

    /** true, если в тексте нет слов или он целиком совпадает с одной из фраз SET. */
    fun only(text: String): Boolean {
        val w = HotwordGuard.words(text)
        if (w.isEmpty()) return true                       // пусто = не речь
        return w.joinToString(" ") in SET
    }
}

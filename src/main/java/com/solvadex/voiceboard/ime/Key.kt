package com.solvadex.voiceboard.ime

/**
 * Клавиша. label - то, что рисуем; output - что вставляем в поле (по умолчанию
 * совпадает с label). weight - относительная ширина в ряду.
 */
data class Key(
    val label: String,
    val type: KeyType = KeyType.CHAR,
    val output: String = label,
    val weight: Float = 1f,
    val alts: List<String> = emptyList(),
    /** Символ клавиши на пути росчерка: буквы сами, пробел и «@» задаются явно; null - не участвует. */
    val swipe: String? = if (type == KeyType.CHAR && label.length == 1 && label[0].isLetter()) label.lowercase() else null,
)

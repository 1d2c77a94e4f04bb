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
)

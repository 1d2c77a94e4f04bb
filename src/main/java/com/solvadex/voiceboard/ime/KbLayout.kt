package com.solvadex.voiceboard.ime

/** Раскладка: набор строк-рядов. */
class KbLayout(val id: String, val title: String, val rows: List<KbRow>)

package com.solvadex.voiceboard.ime

/** Ряд клавиш. */
class KbRow(val keys: List<Key>, val sys: Boolean = false)

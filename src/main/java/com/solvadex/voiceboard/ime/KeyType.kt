/*
 * Kinds of key; only CHAR keys with a single-letter label get a default swipe character.
 */
package com.solvadex.voiceboard.ime

enum class KeyType {
    CHAR,
    SHIFT,
    BACKSPACE,
    SYMBOLS,
    LANG,
    SPACE,
    ENTER,
    MIC,
    SETTINGS,
    HANDWRITING,
    ACTION,
    EMOJI,
    SPLIT,
    /** Сдвиг курсора влево/вправо. */
    CURSOR_LEFT,
    CURSOR_RIGHT,
}

/*
 * Enumerates handwriting gesture kinds, with NONE as the empty value.
 */
package com.solvadex.voiceboard.hw

enum class InkGesture {
    NONE,
    SCRIBBLE,
    STRIKE_LEFT,
    STRIKE_RIGHT,
    CIRCLE,
    VLINE,
}

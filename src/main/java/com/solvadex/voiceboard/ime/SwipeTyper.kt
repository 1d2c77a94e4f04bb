package com.solvadex.voiceboard.ime

import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.swipe.SwipeDecoder
import com.solvadex.voiceboard.swipe.SwipeLog
import com.solvadex.voiceboard.swipe.WordDict

/**
 * Types the word a gesture over the letters of [ime]'s keyboard traced: [SwipeDecoder] against the
 * layout language's [WordDict] and the user's own words; the other words go on the strip.
 */
class SwipeTyper(private val ime: VoiceboardIme) {

    fun type(pts: FloatArray, count: Int, keys: SwipeDecoder.KeyMap) {
        val lang = ime.suggest.lang
        val dict = WordDict.cached(lang) ?: return
        val words = SwipeDecoder.decode(pts, count, keys, dict, UserDict.swipeExtras(lang))
        if (words.isEmpty()) return
        val ic = ime.currentInputConnection ?: return
        // Shift applies as to typed letters: once the first, locked all of them.
        val word = when (ime.canvas.shift) {
            0 -> words[0]
            1 -> words[0].replaceFirstChar { it.uppercaseChar() }
            else -> words[0].uppercase()
        }
        SwipeLog.gesture(lang, keys, pts, count, words, word)
        // Set apart from a word or a mark before it, as if a space had been typed.
        val prev = ic.getTextBeforeCursor(1, 0)?.firstOrNull()
        val text = if (prev == null || prev.isWhitespace() || prev in OPEN) word else " $word"
        ic.commitText(text, 1)
        if (ime.canvas.shift == 1) ime.canvas.shift = 0
        ime.suggest.typed(text, words.drop(1))
    }

    private companion object {
        const val OPEN = "([{«„“\"'"
    }
}

/*
 * Holds the colour set that the bars and the grid draw with. of() builds it either from fixed
 * black, white and grey values for e-ink screens, or from colour resources. The eink flag is
 * stored with the colours so that holders of the palette can tell the two modes apart.
 */
package com.solvadex.voiceboard.ime

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R

/** Палитра отрисовки: из цветов ресурсов или чёрно-белая под e-ink. */
class Palette(
    val eink: Boolean,
    val bg: Int,
    val key: Int,
    val keyMod: Int,
    val pressed: Int,
    val text: Int,
    val textOnPressed: Int,
    val accent: Int,
    val side: Int,
    val modSide: Int,
    val shadow: Int,
    val gloss: Int,
    val shade: Int,
    val ink: Int,
    val guide: Int,
    val border: Int,
) {
    companion object {
        fun of(context: Context, eink: Boolean): Palette =
            if (eink) {
                // Pressed keys become black with white text; shadow, gloss and shade are
                // transparent, so only black, white and two greys remain: light grey for modifier
                // keys and mid grey for guide.
                Palette(
                    true, Color.WHITE,
                    Color.WHITE, 0xFFE4E4E4.toInt(),
                    Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK,
                    Color.BLACK, Color.BLACK, Color.TRANSPARENT,
                    Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK, 0xFF9E9E9E.toInt(), Color.BLACK,
                )
            } else {
                // text and textOnPressed share kb_text, and border reuses the modifier side
                // colour.
                Palette(
                    false, c(context, R.color.kb_bg),
                    c(context, R.color.kb_key), c(context, R.color.kb_key_mod),
                    c(context, R.color.kb_key_pressed), c(context, R.color.kb_text),
                    c(context, R.color.kb_text), c(context, R.color.kb_accent),
                    c(context, R.color.kb_key_side), c(context, R.color.kb_key_mod_side),
                    c(context, R.color.kb_key_shadow), c(context, R.color.kb_key_gloss),
                    c(context, R.color.kb_key_shade), c(context, R.color.kb_ink),
                    c(context, R.color.kb_guide), c(context, R.color.kb_key_mod_side),
                )
            }

        /**
         * Resolves a resource id to a colour through the given context.
         */
        private fun c(context: Context, id: Int) = ContextCompat.getColor(context, id)
    }
}

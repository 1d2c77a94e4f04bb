package com.solvadex.voiceboard.ime

import android.content.Context
import android.graphics.Paint
import android.util.Log

/**
 * The emoji set, read from assets "emoji/emoji.txt": one emoji per line, a "#name" line starts a
 * category, "# " lines are comments. Emoji the system font has no glyph for are dropped.
 */
object EmojiData {

    /** category title + its emoji in their set order */
    class Category(val name: String, val items: List<String>)

    @Volatile
    var categories: List<Category> = emptyList()
        private set

    val loaded: Boolean get() = categories.isNotEmpty()

    @Synchronized
    fun load(context: Context) {
        // Synchronized, so concurrent callers read the file once; later calls return at once.
        if (categories.isNotEmpty()) return
        val t0 = System.currentTimeMillis()
        var dropped = 0
        val paint = Paint()
        val out = ArrayList<Category>()
        var name = ""; var items = ArrayList<String>()
        // A category with no drawable emoji is skipped, and so are emoji before the first "#name".
        fun flush() { if (name.isNotEmpty() && items.isNotEmpty()) out.add(Category(name, items)); items = ArrayList() }
        try {
            context.assets.open("emoji/emoji.txt").bufferedReader().useLines { lines ->
                for (raw in lines) {
                    val ln = raw.trim()
                    // This must come before the category check, since both start with "#".
                    if (ln.isEmpty() || ln.startsWith("# ") /* comment line, not emoji */) continue
                    if (ln.startsWith("#")) { flush(); name = ln.substring(1).trim(); continue }
                    if (paint.hasGlyph(ln)) items.add(ln) else dropped++
                }
            }
        } catch (e: Exception) {
            Log.w("Voiceboard", "emoji list not loaded", e)
        }
        // Saves the last category, and after a read error whatever was read so far.
        flush()
        // If nothing was read, categories stays empty and the next load() tries again.
        categories = out
        Log.i("Voiceboard", "emoji: ${out.sumOf { it.items.size }} in ${out.size} groups, $dropped unsupported, ${System.currentTimeMillis() - t0} ms")
    }
}

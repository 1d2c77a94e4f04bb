/*
 * Builds the emoji screen as a vertical stack: a system top bar, an emoji grid that fills the
 * leftover height, and a bottom bar holding the letters key and the category buttons. Both bars
 * and the grid pass their events to the one Actions receiver. A category button switches the grid,
 * and the grid reports each shown category back so the bottom bar can highlight it. The grid has
 * no categories until open or updateRecent supplies them, and category 0 is always the recent
 * list.
 */
package com.solvadex.voiceboard.ime

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R

/**
 * Эмодзи-панель: свои шапка и подвал (кнопка буквенной клавиатуры и
 * категории) и сетка по центру.
 */
class EmojiPanel(
    context: Context,
    private val actions: Actions,
) : LinearLayout(context) {

    /**
     * Single receiver for everything the panel emits: system keys from the top bar, backspace and
     * the letters key from the bottom bar, and emoji picks from the grid.
     */
    interface Actions {
        fun onBackspace()
        fun onAbc()
        fun onEmoji(emoji: String)
        fun onSettings()
        fun onMicDown()
        fun onMicUp()
        fun onHandwriting()
        fun onEmojiToggle()
        fun onSplit()
    }

    private val dm = resources.displayMetrics
    /**
     * Truncates to whole pixels, e.g. 260 at density 2.75 gives 715.
     */
    private fun dp(v: Int) = (v * dm.density).toInt()

    /**
     * Shows only the system row with the emoji key marked active; that key is routed to
     * onEmojiToggle.
     */
    val topBar = KeyboardCanvas(context).apply {
        swipeEnabled = false
        emojiActive = true
        layout = Layouts.SYS_ONLY
        listener = object : KeyboardCanvas.Listener {
            override fun onSettings() = actions.onSettings()
            override fun onMicDown() = actions.onMicDown()
            override fun onMicUp() = actions.onMicUp()
            override fun onHandwriting() = actions.onHandwriting()
            override fun onEmojiPicker() = actions.onEmojiToggle()
            override fun onSplit() = actions.onSplit()
        }
    }

    val bottomBar = KeyboardCanvas(context).apply {
        swipeEnabled = false
        layout = Layouts.EMOJI_BOTTOM
        listener = object : KeyboardCanvas.Listener {
            override fun onBackspace() = actions.onBackspace()
            override fun onAction(id: String) {
                when {
                    id == Layouts.ACTION_EMOJI_ABC -> actions.onAbc()
                    id.startsWith(Layouts.ACTION_EMOJI_CAT) -> {
                        // An id such as the category prefix followed by 3 opens category 3; a
                        // suffix that is not a number is ignored.
                        val cat = id.removePrefix(Layouts.ACTION_EMOJI_CAT).toIntOrNull() ?: return
                        // Switching category always starts at page 0; grid is read when a key is
                        // tapped, after construction has finished.
                        grid.show(cat, 0)
                    }
                }
            }
        }
    }

    val grid: EmojiGridView = EmojiGridView(context).apply {
        emptyHint = context.getString(R.string.emoji_no_recent)
        listener = object : EmojiGridView.Listener {
            override fun onPick(emoji: String) = actions.onEmoji(emoji)
            // The highlight set holds only the shown category, whose id is built with the same
            // prefix the bottom bar parses.
            override fun onPageChanged(category: Int, page: Int, pages: Int) =
                bottomBar.setActiveActions(setOf(Layouts.ACTION_EMOJI_CAT + category))
        }
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.kb_bg))
        addView(topBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1, so the grid gets whatever the two bars leave.
        addView(grid, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(bottomBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Only the bars are scaled; the grid keeps its own sizing.
     */
    fun applyScales(heightPct: Int, textPct: Int) {
        topBar.applyScales(heightPct, textPct)
        bottomBar.applyScales(heightPct, textPct)
    }

    /** Задать палитру шапке, подвалу и сетке. */
    fun applyPalette(p: Palette) {
        topBar.palette = p
        bottomBar.palette = p
        grid.palette = p
    }

    /** Высота всей панели (шапка + сетка + подвал); 0 - высота по умолчанию. */
    var targetHeight: Int = 0
        set(value) {
            // Skips relayout when the same height is set again.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Any value of 0 or below falls back to 260 dp, and the height is forced EXACTLY whatever
        // the parent asks for.
        val h = if (targetHeight > 0) targetHeight else dp(260)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    /** Категория «Недавние» всегда первой; если она пуста, открывается следующая. */
    fun open(recent: List<String>) {
        grid.categories = withRecent(recent)
        // Index 1 is the first category from EmojiData, because index 0 is the recent list.
        grid.show(if (recent.isEmpty()) 1 else 0, 0)
    }

    fun updateRecent(recent: List<String>) {
        // Replaces the lists without calling show.
        grid.categories = withRecent(recent)
    }

    private fun withRecent(recent: List<String>) =
        listOf(EmojiData.Category("recent", recent)) + EmojiData.categories
}

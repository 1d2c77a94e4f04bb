/*
 * Fills a given LinearLayout with an "about" section: addTo stacks styled TextViews for title,
 * name, role, note and version, plus one underlined clickable view per contacts pair. Tapping a
 * contact runs the optional onOpen callback, then open fires an ACTION_VIEW intent for its URL.
 */
package com.solvadex.voiceboard.core

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import com.solvadex.voiceboard.R

/** Блок «об авторе»: заголовок, имя, роль, контакты, примечание, версия. */
object About {
    val contacts = listOf(
        "author.example" to "https://author.example/",
        "Telegram: @voiceboard_dev" to "https://t.me/voiceboard_dev",
        "author@mail.example" to "mailto:author@mail.example",
        "Страница программы" to "https://author.example/soft/voicekeyboard/",
    )

    /** versionName пакета или пустая строка, если его не удалось получить. */
    fun version(c: Context): String = runCatching {
        // A failed lookup or a null versionName both end up as an empty string.
        c.packageManager.getPackageInfo(c.packageName, 0).versionName
    }.getOrNull().orEmpty()

    fun open(c: Context, url: String) {
        runCatching {
            // NEW_TASK lets a non-Activity context start the activity; any failure, such as no app
            // handling the URL, is silently swallowed.
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Наполняет [box] элементами блока: заголовок, имя, роль, кликабельные контакты, примечание, версия.
     * [onOpen] — вызывается перед переходом по ссылке. */
    fun addTo(box: LinearLayout, fg: Int, link: Int, onOpen: (() -> Unit)? = null) {
        val c = box.context
        // Converts 6 dp to pixels, so a density of 2.0 gives 12 px and a half-pad of 6 px.
        val pad = (6 * c.resources.displayMetrics.density).toInt()

        fun tv(t: String, size: Float, color: Int, bold: Boolean = false) = TextView(c).apply {
            text = t
            textSize = size
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad / 2, 0, pad / 2)
        }

        // The title overrides tv's padding with a larger top gap.
        box.addView(tv(c.getString(R.string.about_title), 16f, fg, bold = true).apply {
            setPadding(0, pad * 2, 0, pad / 2)
        })
        box.addView(tv(c.getString(R.string.about_name), 15f, fg, bold = true))
        box.addView(tv(c.getString(R.string.about_role), 14f, fg))
        for ((label, url) in contacts) {
            box.addView(tv(label, 15f, link).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setPadding(0, pad, 0, pad)
                setOnClickListener { onOpen?.invoke(); open(c, url) }
            })
        }
        box.addView(tv(c.getString(R.string.about_note), 13f, fg))
        // The version may be empty, so the formatted line can end without a number.
        box.addView(tv(c.getString(R.string.about_version, version(c)), 12f, fg))
    }
}

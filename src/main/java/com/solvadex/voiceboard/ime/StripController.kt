package com.solvadex.voiceboard.ime

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.core.EmailMemory
import com.solvadex.voiceboard.core.Lm
import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.swipe.SwipeLog
import com.solvadex.voiceboard.swipe.WordDict
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Fills the suggestion strip of [ime] after every edit: word candidates and predictions from
 * [Suggest] over the layout language's [WordDict] and [Lm] and the [UserDict], or [EmailHints]
 * where an address is typed. A pick edits the field and teaches the [UserDict], unless the field
 * forbids learning; addresses left in an email field are kept in [EmailMemory].
 */
class StripController(private val ime: VoiceboardIme) {

    private val main = Handler(Looper.getMainLooper())
    /** The context the shown words were made for. */
    private var ctx: Suggest.Ctx? = null
    /** The other words the last swipe offered, while its word is the one at the cursor. */
    private var swipeAlts: List<String>? = null
    private var emailItems: List<EmailHints.Item> = emptyList()
    /** The email field's text as last seen, for when input ends. */
    private var emailText = ""
    /** The text before the cursor when the strip was filled. */
    private var seen: String? = null
    /** The keyboard's views exist: input started on them once. */
    private var started = false
    /** The pending load of the language's dictionary and model, if any. */
    var loading: Future<*>? = null
        private set

    /** The language of the letters shown, also under a symbol page. */
    val lang: String get() = Layouts.byId(ime.prefs.layoutId).id
    val dict: WordDict? get() = WordDict.cached(lang)

    private val wordPick: (Int, String) -> Unit = { _, w -> pick(w) }
    private val emailPick: (Int, String) -> Unit = { i, _ -> emailItems.getOrNull(i)?.let(::pickEmail) }

    /** Input starts, or the language changed: loads what is missing off the main thread, then fills the strip. */
    fun start() {
        started = true
        SwipeLog.init(ime)
        val l = lang
        loading = io.submit {
            UserDict.load(ime)
            EmailMemory.load(ime)
            runCatching { WordDict.load(ime, l) }.onFailure { Log.w(TAG, "dict/$l.dict", it) }
            runCatching { Lm.load(ime, l) }.onFailure { Log.w(TAG, "lm/$l.lm", it) }
            main.post { update() }
        }
        update()
    }

    /** Text typed by a key (or a swipe, with its [alts]): learns a word a separator ended, then refills. */
    fun typed(text: String, alts: List<String>? = null) {
        val ic = ime.currentInputConnection
        if (ime.field.learns && ic != null && text.isNotEmpty() && !text[0].isLetterOrDigit()) {
            val before = ic.getTextBeforeCursor(Suggest.WINDOW + text.length, 0)?.toString().orEmpty()
            // The word is learnt once, on the first separator after it.
            if (before.endsWith(text)) Suggest.context(before.dropLast(text.length), "", true)
                ?.takeIf { it.trailing.isEmpty() }?.let { learn(it, it.word, false) }
        }
        swipeAlts = alts
        update(true)
    }

    /** Refills the strip from the text around the cursor; [typed] when the edit typed at the cursor. */
    fun update(typed: Boolean = false) {
        if (!typed) swipeAlts = null
        val ic = ime.currentInputConnection ?: return
        val field = ime.field
        val window = if (field.email) 1000 else Suggest.WINDOW
        val before = ic.getTextBeforeCursor(window, 0) ?: ""
        val after = ic.getTextAfterCursor(window, 0) ?: ""
        seen = before.takeLast(Suggest.WINDOW).toString()
        if (field.email) emailText = "$before$after"
        ctx = null
        val hints = EmailHints.hints(before, after, field.email, lang, EmailMemory.ranked())
        if (hints != null) return showEmail(hints)
        val c = if (ime.prefs.suggestions) Suggest.context(before, after, typed) ?: Suggest.nextContext(before, after) else null
        ctx = c
        ime.showStrip(if (c == null) emptyList() else Suggest.candidates(c, lang, dict, swipeAlts, Lm.cached(lang)), false, wordPick)
        ime.strip.onLongPick = null
    }

    /** The selection changed: refills the strip if it shows suggestions and the text at the cursor moved. */
    fun moved() {
        val ic = ime.currentInputConnection ?: return
        if (!started || ime.strip.onPick !== wordPick && ime.strip.onPick !== emailPick) return
        if (ic.getTextBeforeCursor(Suggest.WINDOW, 0)?.toString() != seen) update()
    }

    /** Replaces the word at the cursor with [word], or adds it after a blank, keeping its punctuation. */
    private fun pick(word: String) {
        val ic = ime.currentInputConnection ?: return
        // The cursor may have moved since the strip was filled.
        val c = ctx?.takeIf { ic.getTextBeforeCursor(Suggest.WINDOW, 0)?.toString() == seen } ?: return update()
        val next = ic.getTextAfterCursor(c.after + 1, 0)?.getOrNull(c.after)
        ic.beginBatchEdit()
        ic.deleteSurroundingText(c.before, c.after)
        ic.commitText(word + c.trailing + if (next == null || next.isLetterOrDigit()) " " else "", 1)
        ic.endBatchEdit()
        if (swipeAlts?.any { it.equals(word, true) } == true) SwipeLog.fix(word)
        // A dictated word the pick replaces is a correction even when it is not spelt alike.
        if (ime.field.learns && !learn(c, word, true)) ime.dictation.picked(c.word, word)
        update()
    }

    /**
     * Teaches the [UserDict] the [word] put in [c]'s place; a [picked] word may also be a correction,
     * and then it returns true.
     */
    private fun learn(c: Suggest.Ctx, word: String, picked: Boolean): Boolean {
        val l = lang
        UserDict.learn(word, l)
        UserDict.learnPair(c.prev, c.sentenceStart, word, l)
        val d = dict
        if (picked && c.word.isNotEmpty() &&
            Suggest.isCorrection(c.word, word) { d != null && d.rankOf(WordDict.normalize(it)) >= 0 }
        ) { UserDict.correct(c.word, word, l); return true }
        return false
    }

    private fun showEmail(items: List<EmailHints.Item>) {
        emailItems = items
        ime.showStrip(items.map { it.label }, true, emailPick)
        val strip = ime.strip
        strip.longPickable = { i -> strip.onPick === emailPick && emailItems.getOrNull(i)?.address != null }
        strip.onLongPick = { i, _ -> emailItems.getOrNull(i)?.address?.let(::forget) }
    }

    private fun pickEmail(item: EmailHints.Item) {
        val ic = ime.currentInputConnection ?: return
        ic.beginBatchEdit()
        ic.deleteSurroundingText(item.erase.length, 0)
        ic.commitText(item.insert, 1)
        ic.endBatchEdit()
        update()
    }

    /** Forgets one of the user's own addresses and says so on the strip. */
    private fun forget(address: String) {
        EmailMemory.forget(address)
        ime.showStrip(listOf(ime.getString(R.string.email_forgotten)), true)
        ime.strip.onLongPick = null
    }

    /** Input in the field ends: the addresses in an email field are remembered. */
    fun finish() {
        val field = ime.field
        if (!field.email || field.noLearn) return
        val ic = ime.currentInputConnection
        val text = ic?.let { "${it.getTextBeforeCursor(1000, 0) ?: ""}${it.getTextAfterCursor(1000, 0) ?: ""}" } ?: emailText
        EmailHints.addresses(text).forEach { EmailMemory.learn(it) }
        emailText = ""
    }

    companion object {
        private const val TAG = "Voiceboard"
        private val io = Executors.newSingleThreadExecutor { Thread(it, "dict").apply { isDaemon = true } }
    }
}

package com.solvadex.voiceboard.ime

import com.solvadex.voiceboard.core.EmailMemory

/**
 * Email autocomplete suggestions at the caret: a per-language domain list plus a fixed TLD list,
 * with the domains of the user's own addresses ranked first. In an email field a local part with
 * no "@" yet is offered the user's matching addresses, a bare "@" and "@domain" completions.
 */
object EmailHints {

    /** Delimiters that end an address, besides whitespace. */
    private const val SEPARATORS = ",;:<>()[]\"'«»"

    /** Email-address words in text, delimiters and whitespace ending one; trailing dots trimmed. */
    fun addresses(text: CharSequence): List<String> {
        val out = ArrayList<String>()
        val tok = StringBuilder()
        fun flush() {
            val w = tok.toString().trimEnd('.')
            if (w.isNotEmpty() && EmailMemory.isAddress(w)) out.add(w)
            tok.setLength(0)
        }
        for (c in text) if (c.isWhitespace() || c in SEPARATORS) flush() else tok.append(c)
        flush()
        // Duplicates keep only their first occurrence, in text order.
        return out.distinct()
    }

    /** The email domains common for a language, most likely first. */
    private val DOMAINS: Map<String, List<String>> = mapOf(
        "ru" to listOf("gmail.com", "mail.ru", "yandex.ru", "icloud.com", "outlook.com", "bk.ru", "list.ru",
            "inbox.ru", "ya.ru", "rambler.ru", "hotmail.com", "yahoo.com", "proton.me"),
        "pt" to listOf("gmail.com", "hotmail.com", "outlook.com", "yahoo.com.br", "icloud.com", "bol.com.br",
            "uol.com.br", "live.com", "terra.com.br", "yahoo.com", "proton.me"),
        "es" to listOf("gmail.com", "hotmail.com", "outlook.com", "yahoo.com", "icloud.com", "yahoo.es",
            "live.com", "hotmail.es", "proton.me"),
        "en" to listOf("gmail.com", "outlook.com", "icloud.com", "yahoo.com", "hotmail.com", "proton.me",
            "aol.com", "live.com")
    )

    private val TLDS = listOf(".com", ".ru", ".com.br", ".net", ".org")

    /**
     * An unlisted language falls back to the "en" list.
     */
    fun domains(lang: String): List<String> = DOMAINS[lang] ?: DOMAINS.getValue("en")

    /** Domain catalogue: domains of the user's addresses with this local part first, then the
     *  domains of all the user's addresses, then the language's list. */
    fun domainsFor(lang: String, mine: List<String>, local: String): List<String> {
        val l = local.lowercase()
        // The typed local part is lowercased before it is compared with each stored local part.
        val forAddress = mine.filter { it.substringBefore('@') == l }.map { it.substringAfter('@') }
        val forAny = mine.map { it.substringAfter('@') }
        // distinct() keeps the first occurrence, so a domain the user owns keeps its front rank
        // and is not repeated from the language list.
        return (forAddress + forAny + domains(lang)).distinct()
    }

    /** One proposal: [label] is shown, [erase] is removed before the caret and [insert] is typed;
     *  [address] is set when the proposal is a complete known address. */
    data class Item(val label: String, val erase: String, val insert: String, val address: String? = null)

    /** The word in front of the caret, ended by whitespace or an email delimiter
     * (",;:<>", quotes, parens, brackets). */
    fun token(before: CharSequence): String {
        var i = before.length
        while (i > 0 && !before[i - 1].let { it.isWhitespace() || it in SEPARATORS }) i--
        return before.subSequence(i, before.length).toString()
    }

    /** Suggestions for the situation. When there is nothing to offer, an email field gets an empty
     * list and any other field gets null. [mine] = the user's own addresses; [lang] picks the
     * domain list. */
    fun hints(
        before: CharSequence,
        after: CharSequence,
        emailField: Boolean,
        lang: String,
        mine: List<String> = emptyList()
    ): List<Item>? {
        // Callers tell "email field, nothing to offer" (empty) from "not our field" (null).
        val none: List<Item>? = if (emailField) emptyList() else null
        // the caret inside a word: nothing to complete
        if (after.isNotEmpty() && !after[0].let { it.isWhitespace() || it in SEPARATORS })
            return none
        val t = token(before)
        val at = t.indexOf('@')

        if (at < 0) {
            if (!emailField) return none
            val tl = t.lowercase()
            // the user's own addresses that continue what is typed
            val own = mine.filter { it.length > tl.length && it.startsWith(tl) }.take(3)
                .map { Item(it, t, it, it) }
            // With nothing typed, only own addresses are offered; no "@" or domain hints.
            if (t.isEmpty()) return own
            // a local part carries at least one letter
            if (t.none { it.isLetter() }) return own
            return own + Item("@", "", "@") +
                domainsFor(lang, mine, t).map { Item("@$it", "", "@$it") }
        }

        // An "@" with no local part before it gets nothing.
        if (at == 0) return none
        // A second "@" gives an empty list even outside an email field.
        if (t.indexOf('@', at + 1) >= 0) return emptyList()  // one "@" per address
        val d = t.substring(at + 1)
        val local = t.substring(0, at)

        // known domains that continue the typed part
        val cat = domainsFor(lang, mine, local)
        // The prefix match ignores case and erases the typed part, so "ann@Gm" replaces "Gm" with
        // "gmail.com".
        val hits = cat.filter { it.length > d.length && it.startsWith(d, true) }
        if (hits.isNotEmpty()) return hits.map { Item(it, d, it) }

        // an unknown single-label domain is offered a top-level suffix
        if (d.isNotEmpty() && !d.contains('.') && d.all { it.isLetterOrDigit() || it == '-' })
            // For example "ann@work" is offered ".com", ".ru", ".com.br", ".net", ".org" appended.
            return TLDS.map { Item(it, "", it) }
        return none
    }
}

/*
 * Builds every keyboard layout as a KbLayout value: the four alphabetic layouts are assembled from
 * a system row, two letter rows, a shift/backspace row and a bottom row, next to two symbol pages
 * and separate handwriting, emoji and system-only bars. Long-press alternatives come from lookup
 * tables keyed by the key's label. forEmail and withNumberRow derive variants of a layout passed
 * in at run time, and forEmail shares a cache across calls. The object's properties are
 * initialised in declaration order, so alts and digitAlts must stay above the layouts that read
 * them.
 */
package com.solvadex.voiceboard.ime

/**
 * Раскладки:
 *  • row 0 — системные кнопки (⚙ ✎ ⇹ 🎤 😀)
 *  • алфавитные ряды — буквы с альтернативами по долгому нажатию
 *  • третий буквенный ряд = ⇧ + letters(r3) + ⌫
 *  • нижний ряд = [?123] [🌐] [,] ◁ [пробел] ▷ [.] [⏎]
 */
object Layouts {

    /** Альтернативы по долгому нажатию для букв и знаков (через пробел). */
    private val alts: Map<String, String> = mapOf(
        "a" to "á à â ã ä å", "e" to "é è ê ë", "i" to "í ì î ï", "o" to "ó ò ô õ ö",
        "u" to "ú ù û ü", "c" to "ç", "n" to "ñ", "y" to "ý ÿ", "s" to "ß",
        "е" to "ё", "ь" to "ъ", "и" to "й",
        "?" to "¿", "!" to "¡", "-" to "— – _", "\"" to "“ ” « » „", "'" to "‘ ’ ‚"
    )

    /** Системный ряд — 5 сис-кнопок. */
    private fun sysBar() = KbRow(
        listOf(
            Key("⚙", KeyType.SETTINGS),
            Key("✎", KeyType.HANDWRITING),
            Key("⇹", KeyType.SPLIT),
            Key("🎤", KeyType.MIC),
            Key("😀", KeyType.EMOJI)
        ),
        sys = true
    )

    /**
     * Each character becomes one key, and its long-press list is found by looking up that same
     * character string in alts. For example, "a" yields six accented variants, while a character
     * with no entry, such as "q" or "ç", gets an empty list.
     */
    private fun letters(chars: String): KbRow = KbRow(chars.map { Key(it.toString(), alts = alts[it.toString()]?.split(" ") ?: emptyList()) })

    /**
     * The weights add up to 9.75, and the space key at 2.9 is more than three times as wide as a
     * 0.85 key. The toggle label is "?123" on letter layouts and "АБВ" on the symbol pages, but
     * both use the SYMBOLS type.
     */
    private fun bottom(toggleLabel: String): KbRow = KbRow(
        listOf(
            Key(toggleLabel, KeyType.SYMBOLS, weight = 1.3f),                                   // [?123]/[АБВ]
            Key("🌐", KeyType.LANG, weight = 0.85f),                                              // 🌐
            Key(",", alts = listOf(";", ":"), weight = 0.85f),                                   // «,» с альтернативами ; :
            Key("◁", KeyType.CURSOR_LEFT, weight = 0.85f),
            Key(" ", KeyType.SPACE, swipe = " ", weight = 2.9f),                                 // пробел — широкий
            Key("▷", KeyType.CURSOR_RIGHT, weight = 0.85f),
            Key(".", alts = listOf("…", "?", "!"), weight = 0.85f),                              // «.» с альтернативами … ? !
            Key("⏎", KeyType.ENTER, weight = 1.3f)                                               // ⏎
        )
    )

    /**
     * Shift and backspace, each with weight 1.5, flank the letter keys taken from letters(). With
     * "zxcvbnm" this gives 9 keys, and with the Russian "ячсмитьбю" it gives 11.
     */
    private fun thirdRow(chars: String): KbRow =
        KbRow(listOf(Key("⇧", KeyType.SHIFT, weight = 1.5f)) + letters(chars).keys + Key("⌫", KeyType.BACKSPACE, weight = 1.5f))

    /**
     * The row order is fixed, with the system row first. withNumberRow depends on that order,
     * because it checks that rows[0] is a system row and then inserts the digits at index 1.
     */
    private fun lettersLayout(id: String, title: String, r1: String, r2: String, r3: String) = KbLayout(
        id, title,
        listOf(sysBar(), letters(r1), letters(r2), thirdRow(r3), bottom("?123"))
    )

    /**
     * The letter rows here hold 12, 11 and 9 keys. Only "е", "ь" and "и" have long-press
     * alternatives in alts.
     */
    val RU = lettersLayout("ru", "Русская", "йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю")
    val EN = lettersLayout("en", "English", "qwertyuiop", "asdfghjkl", "zxcvbnm")
    /**
     * This matches EN except that "ç" is appended to the second row, giving 10 keys there.
     */
    val PT = lettersLayout("pt", "Português", "qwertyuiop", "asdfghjklç", "zxcvbnm")
    /**
     * This matches EN except that "ñ" is appended to the second row.
     */
    val ES = lettersLayout("es", "Español", "qwertyuiop", "asdfghjklñ", "zxcvbnm")

    /** Длинное нажатие на цифры. */
    private val digitAlts: Map<Char, String> = mapOf(
        '1' to "¹ ½ ⅓ ¼ ⅛",
        '2' to "² ⅔",
        '3' to "³ ¾ ⅜",
        '4' to "⁴",
        '5' to "⅝",
        '7' to "⅞",
        '0' to "ⁿ ∅"
    )

    /** «?123» — первая страница символов. */
    val SYM1 = KbLayout(
        "sym1", "?123",
        listOf(
            sysBar(),
            KbRow("1234567890".map { Key(it.toString(), alts = digitAlts[it]?.split(" ") ?: emptyList()) }),
            KbRow(
                listOf(                                 // row 2: математика/сравнение
                    Key("=", alts = listOf("≈", "≡", "±")),
                    Key("≠", alts = listOf("≈", "≢")),
                    Key("<", alts = listOf("≤", "«", "‹")),
                    Key(">", alts = listOf("≥", "»", "›")),
                    Key("%", alts = listOf("‰", "‱")),
                    Key("~", alts = listOf("≈", "^", "`")),
                    Key("°", alts = listOf("′", "″", "℃", "℉")),
                    Key("№", alts = listOf("#", "§")),
                    Key("•", alts = listOf("·", "◦", "▪", "✓", "★")),
                    Key("→", alts = listOf("←", "↑", "↓", "↔", "⇒"))
                )
            ),
            KbRow(
                listOf(                                 // row 3: спецсимволы + валюты
                    Key("@", alts = listOf("＠", "™", "©", "®")),
                    Key("#", alts = listOf("№", "§", "¶")),
                    Key("$", alts = listOf("€", "R\$", "£", "¥", "₽", "₹", "₩", "₺", "₿", "Ξ")),
                    Key("_", alts = listOf("¯", "‾")),
                    Key("&", alts = listOf("§", "¶")),
                    Key("-", alts = listOf("—", "–", "−", "•")),
                    Key("+", alts = listOf("±", "×", "÷")),
                    Key("(", alts = listOf("[", "{", "<", "«")),
                    Key(")", alts = listOf("]", "}", ">", "»")),
                    Key("/", alts = listOf("\\", "|", "¦"))
                )
            ),
            KbRow(
                listOf(                                 // row 4: «1/2» + пунктуация + ⌫
                    Key("1/2", KeyType.ACTION, ACTION_SYM_PAGE, weight = 1.5f),
                    Key("*", alts = listOf("×", "÷", "•", "·", "†")),
                    Key("\"", alts = listOf("«", "»", "“", "”", "„")),
                    Key("'", alts = listOf("‘", "’", "‚", "`", "´")),
                    Key(":", alts = listOf("·", "…", "∶")),
                    Key(";", alts = listOf("·", "¡", "¿")),
                    Key("!", alts = listOf("¡", "‼", "❗")),
                    Key("?", alts = listOf("¿", "‽", "❓")),
                    Key("⌫", KeyType.BACKSPACE, weight = 1.5f)
                )
            ),
            bottom("АБВ")
        )
    )

    /** «2/2» — вторая страница символов: математика, скобки, валюты, значки и стрелки. */
    val SYM2 = KbLayout(
        "sym2", "?123",
        listOf(
            sysBar(),
            symRow("±", "×", "÷", "√", "π", "∞", "≈", "≤", "≥", "∆"),        // row 1: математика
            symRow("[", "]", "{", "}", "<", ">", "\\", "|", "^", "`"),       // row 2: скобки/слэши
            symRow("€", "₽", "R\$", "£", "¥", "₿", "©", "®", "™", "§"),      // row 3: валюты/прочее
            KbRow(                                  // row 4: «2/2» + значки + стрелки + ⌫
                listOf(Key("2/2", KeyType.ACTION, ACTION_SYM_PAGE, weight = 1.5f)) +
                    listOf("✓", "✗", "★", "♥", "←", "↑", "↓").map { Key(it) } +
                    Key("⌫", KeyType.BACKSPACE, weight = 1.5f)
            ),
            bottom("АБВ")
        )
    )

    /**
     * The keys made here have no long-press alternatives. Because this is a function, SYM2 can
     * call it even though it is declared further down.
     */
    private fun symRow(vararg keys: String) = KbRow(keys.map { Key(it) })

    /**
     * Entries are keyed only by layout id and are never removed. As a result, the first layout
     * transformed for a given id is what every later call with that id receives.
     */
    private val emailCache = HashMap<String, KbLayout>()

    /** Email-вариант раскладки: «,» заменяется на «@» с альтернативами _ - + ,; результат кэшируется по id. */
    fun forEmail(layout: KbLayout): KbLayout = emailCache.getOrPut(layout.id) {
        // Only keys of type CHAR whose label is "," are replaced. copy keeps the original weight,
        // so "@" takes the 0.85 slot in the bottom row. All other keys, and each row's sys flag,
        // pass through unchanged.
        KbLayout(layout.id, layout.title, layout.rows.map { row ->
            KbRow(row.keys.map { k ->
                if (k.type == KeyType.CHAR && k.label == ",") k.copy(label = "@", output = "@", swipe = "@", alts = listOf("_", "-", "+", ","))
                else k
            }, row.sys)
        })
    }

    /** Ряд цифр 1-0 с альтернативами !@#$%^&*(); вставляется вторым рядом
     *  только в несимвольные раскладки с сис-рядом. */
    private val NUMBER_ROW = KbRow("1234567890".mapIndexed { i, d -> Key(d.toString(), alts = listOf("!@#\$%^&*()"[i].toString())) })

    fun withNumberRow(layout: KbLayout): KbLayout {
        // Symbol pages, layouts with fewer than two rows, and layouts whose first row is not a
        // system row are returned as they are. Among the layouts built here, that leaves only RU,
        // EN, PT and ES eligible; HW_BAR, SYS_ONLY and EMOJI_BOTTOM are all skipped.
        if (layout.id.startsWith("sym") || layout.rows.size < 2 || !layout.rows[0].sys) return layout
        // The rows are copied into a new list so the shared layout passed in keeps its original
        // rows.
        val rows = layout.rows.toMutableList()
        // The digits are inserted directly below the system row, so RU grows from 5 to 6 rows.
        // Digit i's long-press alternative is the i-th character of "!@#$%^&*()", for example '1'
        // gives "!" and '0' gives ")". The same NUMBER_ROW instance is reused in every result.
        rows.add(1, NUMBER_ROW)
        // The id and title are kept unchanged, so the result cannot be told apart from the input
        // by id.
        return KbLayout(layout.id, layout.title, rows)
    }

    /** Идентификаторы и действия строк рукописного ввода, символов и эмодзи. */
    const val HW_BAR_ID = "hwbar"
    /**
     * HW_BAR uses these two action strings for its keyboard key and its pen key.
     */
    const val ACTION_HW_CLOSE = "hw_close"
    const val ACTION_HW_TOOLS = "hw_tools"
    const val ACTION_EMOJI_ABC = "emoji_abc"
    /**
     * The trailing colon is there because EMOJI_BOTTOM appends the tab index. For example, 🍔, at
     * index 4, produces "emoji_cat:4".
     */
    const val ACTION_EMOJI_CAT = "emoji_cat:"
    /**
     * Both the "1/2" key and the "2/2" key send this same action.
     */
    const val ACTION_SYM_PAGE = "sym_page"

    /** Строка рукописного ввода. */
    val HW_BAR = KbLayout(
        HW_BAR_ID, "",
        listOf(KbRow(listOf(
            Key("⌨", KeyType.ACTION, ACTION_HW_CLOSE, weight = 1.1f),
            Key("⚙", KeyType.SETTINGS, weight = 0.9f),
            Key("🌐", KeyType.LANG, weight = 0.9f),
            Key(" ", KeyType.SPACE, swipe = " ", weight = 2.2f),
            Key("🖋", KeyType.ACTION, ACTION_HW_TOOLS, weight = 0.9f),
            Key("😀", KeyType.EMOJI, weight = 0.9f),
            Key("⌫", KeyType.BACKSPACE, weight = 1.1f),
            Key("⏎", KeyType.ENTER, weight = 1.1f)
        ), sys = true))
    )

    /** Раскладка только с системным рядом. */
    val SYS_ONLY = KbLayout("sysbar", "", listOf(sysBar()))

    /** Категории эмодзи: недавние/смайлы/люди/животные/еда/места/активность/предметы/сердца/флаги. */
    val EMOJI_TABS = listOf("🕒", "😀", "👋", "🐻", "🍔", "🚗", "⚽", "💡", "♥", "🏳")

    /** Нижний ряд эмодзи: ABC, категории, ⌫. */
    val EMOJI_BOTTOM = KbLayout(
        "emojibar", "",
        listOf(KbRow(
            listOf(Key("ABC", KeyType.ACTION, ACTION_EMOJI_ABC, weight = 1.4f)) +
                EMOJI_TABS.mapIndexed { i, t -> Key(t, KeyType.ACTION, "$ACTION_EMOJI_CAT$i", weight = 0.9f) } +
                Key("⌫", KeyType.BACKSPACE, weight = 1.4f)
        ))
    )

    /** Алфавитные раскладки. */
    val alphabetic = listOf(RU, EN, PT, ES)

    /**
     * Only the four alphabetic layouts are searched, so an unknown id, or an id such as "sym1" or
     * "hwbar", falls back to RU.
     */
    fun byId(id: String): KbLayout = alphabetic.firstOrNull { it.id == id } ?: RU
}

package com.solvadex.voiceboard.core

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.InputDevice

/**
 * Thin wrapper over the private "voiceboard" SharedPreferences. Setters use apply(), so a read
 * right after a write sees the new value even before it reaches disk.
 */
class Prefs(context: Context) {
    /**
     * Renaming this file starts every setting over from its default, because the old values stay
     * under the old name.
     */
    private val sp = context.getSharedPreferences("voiceboard", Context.MODE_PRIVATE)

    var layoutId: String
        get() = sp.getString("layout_id", "ru") ?: "ru"
        set(v) = sp.edit().putString("layout_id", v).apply()

    var streamingDictation: Boolean
        get() = sp.getBoolean("streaming_dictation", true)
        set(v) = sp.edit().putBoolean("streaming_dictation", v).apply()

    // ASR model language.
    var asrLang: String
        get() = sp.getString("asr_lang", "ru") ?: "ru"
        set(v) = sp.edit().putString("asr_lang", v).apply()

    // Warm the ASR engine before the first dictation.
    var asrPrewarm: Boolean
        get() = sp.getBoolean("asr_prewarm", true)
        set(v) { sp.edit().putBoolean("asr_prewarm", v).apply() }

    // ASR engine keep-alive, in minutes.
    var asrKeepMinutes: Int
        get() = sp.getInt("asr_keep_min", 0)
        set(v) { sp.edit().putInt("asr_keep_min", v).apply() }

    /**
     * Multiplies as Long so large minute counts cannot overflow Int. For example, 5 minutes gives
     * 300_000 ms; the default 0 gives 0.
     */
    val asrKeepMs: Long get() = asrKeepMinutes * 60_000L

    // The keyboard has asked once for the notification permission the speech service needs.
    var notifAsked: Boolean
        get() = sp.getBoolean("notif_asked", false)
        set(v) = sp.edit().putBoolean("notif_asked", v).apply()

    // Keyboard height multiplier, percent (70–200).
    var heightPct: Int
        get() = sp.getInt("height_pct", 100).coerceIn(HEIGHT_MIN, HEIGHT_MAX)
        set(v) = sp.edit().putInt("height_pct", v.coerceIn(HEIGHT_MIN, HEIGHT_MAX)).apply()

    // Key label size, percent (70–150).
    var textPct: Int
        get() = sp.getInt("text_pct", 100).coerceIn(TEXT_MIN, TEXT_MAX)
        set(v) = sp.edit().putInt("text_pct", v.coerceIn(TEXT_MIN, TEXT_MAX)).apply()

    // Floating keyboard.
    var floating: Boolean
        get() = sp.getBoolean("floating", false)
        set(v) = sp.edit().putBoolean("floating", v).apply()

    // Width share of the screen, percent (50–100); default 100 = no change.
    // Falls back to the legacy "float_width_pct" when "width_pct" is unset.
    var widthPct: Int
        get() = sp.getInt("width_pct", sp.getInt("float_width_pct", 100))
            .coerceIn(WIDTH_MIN, WIDTH_MAX)
        set(v) = sp.edit().putInt("width_pct", v.coerceIn(WIDTH_MIN, WIDTH_MAX)).apply()

    // Horizontal alignment of a narrow keyboard.
    var dockAlign: String
        get() = sp.getString("dock_align", "center") ?: "center"
        set(v) = sp.edit().putString("dock_align", v).apply()

    // Show a dedicated number row.
    var numberRow: Boolean
        get() = sp.getBoolean("number_row", false)
        set(v) = sp.edit().putBoolean("number_row", v).apply()

    // Split the keyboard into two halves.
    var splitKeyboard: Boolean
        get() = sp.getBoolean("split_keyboard", false)
        set(v) = sp.edit().putBoolean("split_keyboard", v).apply()

    // Floating keyboard x position, px.
    var floatX: Int
        get() = sp.getInt("float_x", 0)
        set(v) = sp.edit().putInt("float_x", v).apply()

    // Floating keyboard distance from the bottom screen edge, px (never
    // negative). Default 0 = flush to the bottom edge.
    var floatBottom: Int
        get() = sp.getInt("float_bottom", 0).coerceAtLeast(0)
        set(v) = sp.edit().putInt("float_bottom", v.coerceAtLeast(0)).apply()

    // Swipe gestures on the letter keys.
    var swipeEnabled: Boolean
        get() = sp.getBoolean("swipe_enabled", true)
        set(v) = sp.edit().putBoolean("swipe_enabled", v).apply()

    // On-keyboard handwriting.
    var hwEnabled: Boolean
        get() = sp.getBoolean("hw_enabled", true)
        set(v) = sp.edit().putBoolean("hw_enabled", v).apply()

    // Recognition surface: "inline" or "panel". An explicit stored choice
    // always wins; otherwise see defaultHwMode.
    var handwritingMode: String
        get() = sp.getString("hw_mode", null) ?: defaultHwMode
        set(v) = sp.edit().putString("hw_mode", v).apply()

    // "inline" only when a stylus input device is present and the API level
    // is 34 or higher, "panel" otherwise.
    private val defaultHwMode: String by lazy {
        // Computed once per Prefs instance, so a stylus attached later does not change the
        // default. A stored "hw_mode" is still read on every access.
        val hasStylus = InputDevice.getDeviceIds().any {
            InputDevice.getDevice(it)
                ?.supportsSource(InputDevice.SOURCE_STYLUS) == true
        }
        // Both a stylus and API 34+ are needed for "inline"; either one alone yields "panel".
        if (hasStylus && Build.VERSION.SDK_INT >= 34) "inline" else "panel"
    }

    // Download a language's recognizer automatically when it is needed.
    var hwAutoDownload: Boolean
        get() = sp.getBoolean("hw_auto_download", true)
        set(v) = sp.edit().putBoolean("hw_auto_download", v).apply()

    // Auto-recognize delay after the pen lifts, ms (200–1500).
    var hwLiftMs: Int
        get() = sp.getInt("hw_lift_ms", HW_LIFT_DEFAULT).coerceIn(HW_LIFT_MIN, HW_LIFT_MAX)
        set(v) = sp.edit().putInt("hw_lift_ms", v.coerceIn(HW_LIFT_MIN, HW_LIFT_MAX)).apply()

    // Mix emoji into the recognition result; off keeps purely textual
    // recognition.
    var hwEmoji: Boolean
        get() = sp.getBoolean("hw_emoji", true)
        set(v) = sp.edit().putBoolean("hw_emoji", v).apply()

    // Word-completion suggestions.
    var suggestions: Boolean
        get() = sp.getBoolean("suggestions", true)
        set(v) = sp.edit().putBoolean("suggestions", v).apply()

    // E-ink tuning. Defaults ON only on an Onyx device.
    var einkMode: Boolean
        get() = sp.getBoolean("eink", isOnyx)
        set(v) = sp.edit().putBoolean("eink", v).apply()

    // Ink brush shape, 0..4; out-of-range values read as 1.
    var hwPenStyle: Int
        get() {
            // The setter stores any Int unchecked, so this read-side check is the only guard. For
            // example, a stored 7 reads as 1.
            val v = sp.getInt("hw_pen_style", 1)
            return if (v in 0..4) v else 1
        }
        set(v) = sp.edit().putInt("hw_pen_style", v).apply()

    // Ink stroke width in mm, 0.1..5.0.
    var hwPenWidthMm: Float
        get() = sp.getFloat("hw_pen_width_mm", 0.5f).coerceIn(0.1f, 5f)
        set(v) = sp.edit().putFloat("hw_pen_width_mm", v.coerceIn(0.1f, 5f)).apply()

    // Onyx raw-ink pen channel.
    var onyxRawPen: Boolean
        get() = sp.getBoolean("onyx_raw_pen", true)
        set(v) = sp.edit().putBoolean("onyx_raw_pen", v).apply()

    // Most-recently-committed glyph strings, stored newline-joined in one pref.
    var recentEmoji: List<String>
        get() = (sp.getString("emoji_recent", "") ?: "")
            .split('\n').filter { it.isNotEmpty() }
        set(v) = sp.edit().putString("emoji_recent", v.joinToString("\n")).apply()

    // HW candidate bar inline toggle.
    var hwInlineOn: Boolean
        get() = sp.getBoolean("hw_inline_on", true)
        set(v) = sp.edit().putBoolean("hw_inline_on", v).apply()

    /** Drop all keyboard-geometry prefs (reset to defaults). */
    fun resetGeometry() {
        Log.i("Voiceboard", "resetGeometry()")
        // Clears width_pct and its legacy alias together. If the alias were left, the widthPct
        // getter would fall back to it instead of 100.
        sp.edit()
            .remove("height_pct").remove("text_pct")
            .remove("floating")
            .remove("float_width_pct")   // legacy alias of width_pct
            .remove("width_pct")
            .remove("dock_align").remove("number_row")
            .remove("split_keyboard")
            .remove("float_x").remove("float_bottom")
            .apply()
    }

    companion object {
        /**
         * Height is clamped on both read and write. For example, a stored 250 reads as 200.
         */
        const val HEIGHT_MIN = 70
        const val HEIGHT_MAX = 200
        const val TEXT_MIN = 70
        const val TEXT_MAX = 150
        /**
         * Clamped the same way. A legacy float_width_pct of 30 reads as 50.
         */
        const val WIDTH_MIN = 50
        const val WIDTH_MAX = 100
        const val HW_LIFT_MIN = 200
        const val HW_LIFT_MAX = 1500
        const val HW_LIFT_DEFAULT = 650

        /** True on Onyx hardware. */
        val isOnyx: Boolean = (Build.MANUFACTURER.equals("ONYX", ignoreCase = true)
            || Build.BRAND.equals("ONYX", ignoreCase = true))
    }
}

package com.solvadex.voiceboard.ime

/**
 * Открывает [EmojiPanel] на месте клавиш и отвечает на её кнопки: выбор печатает эмодзи и
 * ставит его первым в Prefs.recentEmoji, ABC и 😀 возвращают буквы, остальное - как на клавиатуре.
 */
class EmojiPicker(private val ime: VoiceboardIme) : EmojiPanel.Actions {

    /** The open panel, or null before the first open. */
    var panel: EmojiPanel? = null
        private set

    fun open() {
        EmojiData.load(ime)
        // A new panel each time, so it follows the current palette, scales and keyboard height.
        val p = EmojiPanel(ime, this)
        p.applyPalette(ime.canvas.palette)
        p.applyScales(ime.prefs.heightPct, ime.prefs.textPct)
        p.targetHeight = ime.canvas.height
        p.open(ime.prefs.recentEmoji)
        panel = p
        ime.showPanel(p)
    }

    override fun onEmoji(emoji: String) {
        ime.onText(emoji)
        val recent = (listOf(emoji) + ime.prefs.recentEmoji.filter { it != emoji }).take(MAX_RECENT)
        ime.prefs.recentEmoji = recent
        panel?.updateRecent(recent)
    }

    override fun onAbc() = ime.showPanel(null)
    override fun onEmojiToggle() = ime.showPanel(null)
    override fun onBackspace() = ime.onBackspace()
    override fun onSettings() = ime.onSettings()
    override fun onMicDown() = ime.onMicDown()
    override fun onMicUp() = ime.onMicUp()
    override fun onHandwriting() = ime.onHandwriting()
    override fun onSplit() = ime.onSplit()

    companion object {
        const val MAX_RECENT = 32
    }
}

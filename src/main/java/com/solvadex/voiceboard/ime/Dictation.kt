package com.solvadex.voiceboard.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.asr.AsrClient
import com.solvadex.voiceboard.asr.AsrSpec
import com.solvadex.voiceboard.asr.ModelStore
import com.solvadex.voiceboard.core.Caps
import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.swipe.WordDict
import com.solvadex.voiceboard.ui.PermissionActivity

/**
 * Диктовка с клавиши 🎤: пока клавиша нажата, [AsrClient] пишет речь. Черновики идут в поле
 * составным текстом, каждая готовая фраза вставляется после [Caps.fix] и [UserDict.fixText];
 * ошибки и просьбы о разрешениях выводятся на полосу подсказок.
 */
class Dictation(private val ime: VoiceboardIme) : AsrClient.Callbacks {

    private val client by lazy { AsrClient(ime, this) }
    /** Модель, как её принимает AsrService: id спецификации (из панели настроек) или язык. */
    private val model get() = ime.prefs.asrLang
    /** Язык текста для Caps и UserDict: из настройки, если там язык, иначе язык раскладки. */
    private val lang get() = model.takeIf { AsrSpec.byId(it) == null } ?: ime.suggest.lang
    /** Между start и концом работы сервиса. */
    private var active = false
    /** В этой записи уже вставлена фраза. */
    private var typed = false
    /** Слова последних вставленных фраз: их исправление запоминается. */
    private val dictated = HashSet<String>()

    private fun granted(perm: String) =
        ContextCompat.checkSelfPermission(ime, perm) == PackageManager.PERMISSION_GRANTED

    /** Модель для языка есть на диске (выбор модели — как в AsrService). */
    private fun modelReady() = ModelStore(ime).isReady(AsrSpec.byId(model) ?: AsrSpec.forLang(model))

    /** Caps и UserDict сами загружаются один раз; Caps повторяет не прочитанный язык. */
    private fun load() {
        Caps.load(ime)
        UserDict.load(ime)
    }

    private fun hotwords() = UserDict.hotwords(lang, WordDict.cached(lang))

    private fun say(res: Int) = ime.showStrip(listOf(ime.getString(res)), fit = true)

    private fun ask(perm: String?) = ime.startActivity(Intent(ime, PermissionActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .apply { perm?.let { putExtra(PermissionActivity.EXTRA_PERM, it) } })

    /** Готовит модель заранее, когда клавиатура показана (Prefs.asrPrewarm). */
    fun prewarm() {
        if (!ime.prefs.asrPrewarm || !granted(Manifest.permission.RECORD_AUDIO) || !modelReady()) return
        load()
        client.prepare(model, ime.prefs.asrKeepMs, hotwords())
    }

    fun micDown() {
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            ask(null); say(R.string.kb_mic_perm); return
        }
        // Уведомление сервиса на API 33+ требует разрешения: спрашиваем один раз.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS) &&
            !ime.prefs.notifAsked) {
            ime.prefs.notifAsked = true
            ask(PermissionActivity.PERM_NOTIF); say(R.string.kb_notif_perm); return
        }
        if (!modelReady()) { say(R.string.asr_no_model); return }
        load()
        active = true; typed = false
        ime.showStrip(emptyList())
        client.start(model, ime.prefs.streamingDictation, ime.prefs.asrKeepMs, hotwords())
    }

    fun micUp() {
        if (active) client.stop()
        ime.canvas.micLevel = 0f
    }

    /** Клавиатура скрыта: начатое выбрасывается. */
    fun cancel() {
        if (!active) return
        active = false
        client.cancel()
        ime.currentInputConnection?.finishComposingText()
        ime.canvas.micLevel = 0f
    }

    fun destroy() { cancel(); client.unbind() }

    /** Полоса заменила надиктованное слово [from] на [to]: исправление запоминается. */
    fun picked(from: String, to: String) {
        if (from.lowercase() in dictated) UserDict.correct(from, to, lang)
    }

    /** Текст фразы, как он встанет после [before]: пробел-разделитель, регистр, исправления. */
    private fun shape(text: String, before: CharSequence?): String {
        val fixed = UserDict.fixText(
            Caps.fix(text, lang, Caps.sentenceStart(before)) { UserDict.isProper(it, lang) },
            lang, WordDict.cached(lang))
        val glue = !before.isNullOrEmpty() && !before.last().isWhitespace()
        return if (glue) " $fixed" else fixed
    }

    override fun onState(state: String) {}

    override fun onPartial(text: String) {
        if (!active || text.isBlank()) return
        val ic = ime.currentInputConnection ?: return
        ic.setComposingText("", 1)
        ic.setComposingText(shape(text, ic.getTextBeforeCursor(64, 0)), 1)
    }

    override fun onResult(text: String, ms: Long) {
        if (!active) return
        val ic = ime.currentInputConnection ?: return
        ic.setComposingText("", 1)
        if (text.isBlank()) { ic.finishComposingText(); return }
        val before = ic.getTextBeforeCursor(64, 0)
        val out = shape(text, before)
        ic.commitText(out, 1)
        // Надиктованная фраза учит пары слов, как набранные, если поле позволяет учиться.
        if (ime.field.learns) UserDict.learnPairsFromText(out, lang, Caps.sentenceStart(before))
        typed = true
        dictated.clear()
        out.split(' ').filter { it.isNotEmpty() }.forEach { dictated += it.lowercase() }
    }

    override fun onLevel(level: Float) {
        if (active) ime.canvas.micLevel = level
    }

    override fun onError(message: String) {
        ime.canvas.micLevel = 0f
        ime.showStrip(listOf(message), fit = true)
    }

    override fun onDone() {
        if (!active) return
        active = false
        ime.canvas.micLevel = 0f
        // Полоса снова показывает подсказки, и выбор исправления для надиктованного слова доступен.
        if (!typed) say(R.string.asr_empty) else ime.suggest.update()
    }

    override fun onDisconnected() {
        if (!active) return
        active = false
        ime.currentInputConnection?.finishComposingText()
        ime.canvas.micLevel = 0f
        say(R.string.asr_interrupted)
    }
}

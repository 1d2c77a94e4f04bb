/*
 * Settings screen for the keyboard: buttons open the system input-method settings, show the
 * keyboard picker and request microphone (and, on newer Android, notification) permission. A row
 * per speech model is built from AsrSpec.all, and refresh() keeps every row in line with
 * ModelDownloads progress and ModelStore disk state. The self-test fetches a reference wav on a
 * background executor, posts back to the main thread and has AsrClient decode it; every recognizer
 * callback only appends to the on-screen log. Intent extras can set the test field type, start
 * handwriting model downloads or trigger a self-test at launch.
 */
package com.solvadex.voiceboard.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.asr.AsrClient
import com.solvadex.voiceboard.asr.AsrSpec
import com.solvadex.voiceboard.asr.ModelDownloads
import com.solvadex.voiceboard.asr.ModelStore
import com.solvadex.voiceboard.core.About
import com.solvadex.voiceboard.databinding.ActivitySettingsBinding
import com.solvadex.voiceboard.hw.InkEngine
import java.util.concurrent.Executors

class SettingsActivity : AppCompatActivity(), AsrClient.Callbacks {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Lazy, so AsrClient is created on first use; onDestroy calls unbind on it, which creates it
     * then if no test ran earlier.
     */
    private val asr by lazy { AsrClient(this, this) }
    private lateinit var store: ModelStore
    /**
     * One background thread, so reference-wav downloads run one at a time and never on the main
     * thread; it is shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Used to hand background results back to the main thread, where views and the log are
     * touched.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Keeps the views of one model row so refresh() can update them without searching the layout.
     */
    private class Row(
        val status: TextView,
        val bar: ProgressBar,
        val action: Button,
        val delete: Button,
    )

    /**
     * Keyed by spec id and filled by addModelRow; refresh() skips any spec without an entry.
     */
    private val rows = HashMap<String, Row>()
    /**
     * Any download change redraws all rows; it is registered only between onResume and onPause.
     */
    private val downloadListener = ModelDownloads.Listener { refresh() }
    /** The handwriting download's loggers, removed from the engine in onDestroy. */
    private val hwListeners = ArrayList<InkEngine.Listener>()

    /**
     * All AsrClient callbacks only write to the log; the screen shows recognition results nowhere
     * else.
     */
    override fun onState(state: String) {
        log("состояние: $state")
    }

    override fun onResult(text: String, ms: Long) {
        log("ФИНАЛ за $ms мс: $text")
    }

    override fun onPartial(text: String) {
        log("черновик: $text")
    }

    override fun onDone() {
        log("диктовка завершена")
    }

    override fun onError(message: String) {
        log("ошибка: $message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be set before addModelRow and refresh(), which read it.
        store = ModelStore(this)
        (binding.modelsBox.parent as? LinearLayout)?.let {
            // The About block goes into the layout that holds the model list, and only when that
            // parent is a LinearLayout.
            About.addTo(it, binding.log.currentTextColor, -0xe1771b)
        }

        binding.btnEnable.setOnClickListener {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        binding.btnPick.setOnClickListener {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showInputMethodPicker()
        }
        binding.btnMicPerm.setOnClickListener {
            val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get
            // just RECORD_AUDIO.
            if (Build.VERSION.SDK_INT >= 33) {
                perms += Manifest.permission.POST_NOTIFICATIONS
            }
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), 1)
        }
        binding.btnTest.setOnClickListener { runSelfTest() }
        binding.log.text = ""

        // Тип тестового поля задаётся из intent.
        when (intent?.getStringExtra("field")) {
            "email" -> binding.editTest.inputType =
                InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "password" -> binding.editTest.inputType =
                InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            "emailhint" -> {
                binding.editTest.inputType = InputType.TYPE_CLASS_TEXT
                binding.editTest.hint = "Электронная почта"
            }
        }

        // Rows must exist before the first refresh(), or it would skip every spec.
        AsrSpec.all.forEach { addModelRow(it) }
        refresh()

        // Скачать модели рукописного ввода по списку из intent; состояние пишем в лог.
        intent?.getStringExtra("hwdownload")?.let { ids ->
            ids.split(",").map { it.trim() }.forEach { modelId ->
                InkEngine.addListener(object :
                    InkEngine.Listener {
                    override fun onModelsChanged() {
                        val s = InkEngine.status(modelId)
                        val e = InkEngine.error(modelId) ?: ""
                        Log.i("Voiceboard", "hw model $modelId: $s $e")
                    }
                }.also { hwListeners += it })
                // For "a,b" two listeners are added and two downloads started; each listener fires
                // on any model change and logs the state of its own id.
                InkEngine.download(modelId)
            }
        }

        // Самопроверка по флагу selftest из intent.
        if (intent?.getBooleanExtra("selftest", false) == true) {
            val modelArg = intent.getStringExtra("model")
            val wavArg = intent.getStringExtra("wav")
            // Posting defers the work until onCreate has returned, still on the main thread.
            binding.root.post {
                AsrSpec.all.forEach {
                    log("готовность ${it.id}: ${store.isReady(it)}")
                }
                val requested = modelArg?.let { AsrSpec.byId(it) }
                // A wav path with a known model decodes that file directly; otherwise the built-in
                // self-test runs, which takes the first ready model when none is requested.
                if (wavArg != null && requested != null) {
                    val viaVad = intent?.getBooleanExtra("vad", false) == true
                    log("распознаю $wavArg моделью ${requested.id}" +
                        if (viaVad) " через VAD (поток)" else "")
                    val hotwords = intent?.getStringExtra("hotwords")
                    hotwords?.let { log("hotwords: $it") }
                    // Without the extra, hotwords is passed as an empty string.
                    asr.prepare(requested.id, hotwords = hotwords ?: "")
                    asr.decodeWav(wavArg, viaVad)
                } else {
                    runSelfTest(requested)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ModelDownloads.addListener(downloadListener)
        refresh()
    }

    override fun onPause() {
        ModelDownloads.removeListener(downloadListener)
        super.onPause()
    }

    override fun onDestroy() {
        hwListeners.forEach { InkEngine.removeListener(it) }
        asr.unbind()
        // shutdownNow also interrupts a wav download still in progress.
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating: with density 2.0, dp(12) is 24 and dp(4) is 8.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Одна строка модели: название, состояние/прогресс, две кнопки. */
    private fun addModelRow(spec: AsrSpec) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12), 0, dp(4))
        }
        val title = TextView(this).apply {
            text = spec.title
            textSize = 15f
        }
        box.addView(title)
        val status = TextView(this).apply {
            textSize = 12f
            text = ""
        }
        box.addView(status)
        val bar = ProgressBar(
            this, null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            // Matches p.percent, which refresh() writes as 0..100.
            max = 100
            visibility = View.GONE
        }
        box.addView(bar)
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }
        val action = Button(this).apply { text = getString(R.string.model_download) }
        val del = Button(this).apply { text = getString(R.string.model_delete) }
        buttons.addView(action)
        buttons.addView(del)
        box.addView(buttons)
        binding.modelsBox.addView(box)

        action.setOnClickListener { startDownload(spec) }
        // The files are removed at once and refresh() then re-enables the download button because
        // the model is no longer ready.
        del.setOnClickListener {
            store.delete(spec)
            log("удалена: ${spec.title}")
            refresh()
        }
        rows[spec.id] = Row(status, bar, action, del)
    }

    /** Приводит все строки в соответствие с состоянием диска и ModelDownloads. */
    private fun refresh() {
        for (spec in AsrSpec.all) {
            val row = rows[spec.id] ?: continue
            val p = ModelDownloads.progress(spec.id)
            val ready = store.isReady(spec)
            val have = store.downloadedBytes(spec)
            // A download in progress without error shows the bar, turns the action into Cancel and
            // disables Delete so files are not removed mid-download.
            if (p != null && p.error == null) {
                row.bar.visibility = View.VISIBLE
                row.bar.progress = p.percent
                row.status.text = "${mb(p.done)} из ${mb(p.total)}"
                row.action.text = getString(R.string.model_cancel)
                row.action.isEnabled = true
                row.delete.isEnabled = false
            } else {
                row.bar.visibility = View.GONE
                row.action.text = getString(R.string.model_download)
                row.status.text = when {
                    // A failed download keeps its message until startDownload clears it.
                    p?.error != null -> "ошибка: ${p.error}"
                    ready -> "${getString(R.string.model_ready)} · ${mb(have)} · ${spec.license}"
                    else -> "${mb(have)} из ${mb(spec.totalBytes)} · " +
                        "${spec.langs.joinToString("/")} · ${spec.license}"
                }
                // Download stays available for partial or missing models, so a partial download
                // can be restarted.
                row.action.isEnabled = !ready
                // Delete is allowed whenever any bytes are on disk, ready or partial.
                row.delete.isEnabled = have > 0
            }
        }
    }

    /**
     * Uses the default locale and rounds: 157286400 bytes gives "150 МБ".
     */
    private fun mb(bytes: Long): String =
        "%.0f МБ".format(bytes / 1024.0 / 1024.0)

    /** Запускает скачивание модели или отменяет уже идущее. */
    private fun startDownload(spec: AsrSpec) {
        // The same button toggles: Cancel while downloading, Download otherwise.
        if (ModelDownloads.isDownloading(spec.id)) {
            ModelDownloads.cancel(spec.id)
            log("отмена: ${spec.title}")
        } else {
            // Clearing a stale error first means refresh() shows progress rather than the old
            // failure.
            ModelDownloads.clearError(spec.id)
            ModelDownloads.start(this, spec)
            log("качаю ${spec.title} (${mb(spec.totalBytes)})…")
        }
        refresh()
    }

    /** Если модель уже скачана — скачиваем эталонный wav и распознаём его. */
    private fun runSelfTest(requested: AsrSpec? = null) {
        // With no model requested, the first ready one is used; a requested model that is not
        // ready stops here with a message.
        val spec = requested ?: AsrSpec.all.firstOrNull { store.isReady(it) }
        if (spec == null || !store.isReady(spec)) {
            log("сначала скачайте модель")
            return
        }
        log("скачиваю эталонный wav…")
        io.execute {
            // Runs on the io thread; the outcome comes back as a Result, so a failure is logged
            // rather than thrown.
            val r = store.downloadTestWav(spec)
            // Back on the main thread before touching the log or AsrClient, unless the screen is gone.
            main.post {
                if (isDestroyed) return@post
                r.onSuccess { wav ->
                    log("распознаю ${wav.name} моделью ${spec.id}")
                    asr.prepare(spec.id)
                    asr.decodeWav(wav.absolutePath)
                }.onFailure { log("не удалось скачать wav: ${it.message}") }
            }
        }
    }

    private fun log(text: String) {
        Log.i("Voiceboard", text)
        // The whole log text is rebuilt on each call; trim drops the leading newline when the log
        // was empty, so "" plus "x" gives "x".
        binding.log.text = (binding.log.text.toString() + "\n" + text).trim()
    }
}

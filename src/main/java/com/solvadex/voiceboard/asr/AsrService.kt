/*
 * Runs speech recognition as a bound service: it records the microphone, cuts speech into phrases
 * with a Silero VAD, decodes them with loaded recognition engines and reports states, levels,
 * drafts and results to a single client Messenger. Client commands and workerHandler posts all run
 * in order on the "asr-worker" HandlerThread. A mic thread reads 512-sample windows into a ring of
 * recent audio and queues phrases and drafts under `lock`. A decode thread handles finished
 * phrases before drafts and, after a committed stop, sends READY and MSG_DONE once the queue is
 * empty. Models load on a single-thread executor, are cached by spec id, and are unloaded after
 * keepMs idle, on critical memory pressure, or from the notification's unload action.
 */
package com.solvadex.voiceboard.asr

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.core.Diag
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.k2fsa.sherpa.onnx.WaveReader
import java.util.Arrays
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

class AsrService : Service() {

    companion object {
        private const val TAG = "Voiceboard"
        /**
         * Every sample count and stream index in the service is at this rate, so 16000 samples are
         * one second.
         */
        const val SAMPLE_RATE = 16000
        /** Окно Vad в сэмплах. */
        private const val WINDOW = 512
        /** Контекст до/после фразы. */
        private const val PRE_ROLL = SAMPLE_RATE * 300 / 1000
        /**
         * POST_ROLL is 16000*100/1000 = 1600 samples (0.1 s), and PRE_ROLL above is 4800 samples
         * (0.3 s); both widen a VAD segment when it is sliced out of the stream.
         */
        private const val POST_ROLL = SAMPLE_RATE * 100 / 1000
        /** Период черновика во время речи. */
        private const val PARTIAL_MS = 800L
        /** Максимум непрерывной записи с VAD. */
        private const val MAX_SECONDS = 1800
        /** Пауза, после которой запись закрывается. */
        private const val SILENCE_STOP_MS = 5 * 60 * 1000L
        /** Длина кольцевого буфера; она же предел записи без VAD. */
        private const val RING_SECONDS = 120
        /** Междометие тише этой доли пика речи отбрасывается. */
        private const val FILLER_PEAK_RATIO = 0.3f
        /**
         * Serves both as the foreground notification id and as the request code of the unload
         * PendingIntent.
         */
        private const val NOTIF_ID = 1
        private const val CHANNEL = "asr_model"
        const val ACTION_UNLOAD = "com.solvadex.voiceboard.asr.UNLOAD"
        /**
         * ACTION_KEEP is only sent by the service to itself to become a started foreground
         * service; onStartCommand takes no action on it.
         */
        const val ACTION_KEEP = "com.solvadex.voiceboard.asr.KEEP"
    }

    private lateinit var worker: HandlerThread
    private lateinit var workerHandler: Handler
    private lateinit var messenger: Messenger
    /**
     * The last replyTo seen by handle; a RemoteException in send clears it, and later messages are
     * dropped until a new client message arrives.
     */
    private var client: Messenger? = null

    /** Живые модели. Переключение языка не грузит заново, а держит обе в памяти. */
    private val engines = ConcurrentHashMap<String, AsrEngine>()
    /**
     * The model that decodes phrases; the decode thread reads it, so it is volatile. When it is
     * null, the decode thread stops.
     */
    @Volatile private var engine: AsrEngine? = null
    /**
     * A single thread, so foreground loads and background preloads never run at the same time;
     * prepare blocks the worker on this executor's result.
     */
    private val loader = Executors.newSingleThreadExecutor()
    /**
     * Zero or less means scheduleIdleRelease posts nothing, so models stay loaded.
     */
    @Volatile private var keepMs = 0L
    private var inForeground = false
    /**
     * True selects VAD phrasing with drafts; false records the whole take as one phrase, limited
     * to RING_SECONDS.
     */
    @Volatile private var streaming = true

    /**
     * Created, reset and released on the worker, but fed by the mic or wav thread during a take.
     */
    private var vad: Vad? = null
    /**
     * The loop condition of the mic thread. It also tells the decode thread whether more audio can
     * still arrive.
     */
    @Volatile private var recording = false
    private var micThread: Thread? = null
    private var decodeThread: Thread? = null

    /** Кусок звука на распознавание и номер его фразы. */
    private class Job(val samples: FloatArray, val phrase: Int)
    /** Готовые фразы в очереди на распознавание. */
    private val finalJobs = ArrayDeque<Job>()
    /**
     * Holds only the newest draft; a new draft replaces one that has not been decoded yet, and
     * queueFinal drops it.
     */
    private var partialJob: Job? = null
    /**
     * Set under lock once a committed stop has queued its last phrases; the decode thread clears
     * it when it reports done, and idleRelease unloads nothing while it is set.
     */
    @Volatile private var finishAfterQueue = false
    /** A committed stop is still queueing its last phrases: the decode thread waits for finishAfterQueue. */
    @Volatile private var stopping = false
    /** Номер текущей фразы. */
    @Volatile private var phraseSeq = 0
    /**
     * Guards finalJobs, partialJob and the final clear of finishAfterQueue, so the decode thread's
     * empty check and done report cannot interleave with queueing.
     */
    private val lock = Any()

    /**
     * Весь звук за запись, как один непрерывный поток сэмплов.
     */
    private val stream = ArrayDeque<FloatArray>()
    /**
     * streamBase and streamCount are global sample indices from the start of the take: the deque
     * holds samples [streamBase, streamCount).
     */
    private var streamBase = 0   // сэмплов отброшено с начала записи
    private var streamCount = 0  // всего накоплено

    /**
     * Stores the last real load time of each model under "load_ms_<spec id>"; prepare reads it as
     * the expected load time.
     */
    private val timing by lazy { getSharedPreferences("asr_timing", MODE_PRIVATE) }
    /** Выгрузка моделей после простоя keepMs. */
    private val idleRelease = Runnable {
        // The worker runs this delayed release. If recording started meanwhile, or a committed
        // stop's queue is still being decoded (its end schedules the release again), nothing is
        // unloaded.
        if (!recording && !finishAfterQueue) {
            releaseAll()
            // Releases the engines and the VAD, tells the client IDLE, then leaves foreground,
            // which also calls stopSelf.
            vad?.release(); vad = null
            state(AsrProtocol.STATE_IDLE); leaveForeground()
            Log.i(TAG, "модель выгружена по простою")
        }
    }

    /**
     * Appends one window and trims whole windows from the front while more than 120 s (1,920,000
     * samples) are held. For example, after 130 s with 512-sample windows, streamBase moves
     * forward in 512-sample steps until no more than 1,920,000 samples remain. At least one window
     * always stays.
     */
    private fun pushWindow(w: FloatArray) {
        synchronized(stream) {
            stream.addLast(w); streamCount += w.size
            // кольцо: больше двух минут не держим
            while (stream.size > 1 && streamCount - streamBase > RING_SECONDS * SAMPLE_RATE) {
                streamBase += stream.removeFirst().size
            }
        }
    }

    private fun clearStream() {
        // Indices restart at 0 for each take; segment starts from the VAD are used directly as
        // stream indices in slice.
        synchronized(stream) { stream.clear(); streamCount = 0; streamBase = 0 }
    }

    /** Сэмплы [from, to). Если начало уже в прошлом (кольцо ушло) — с первого живого. */
    private fun slice(fromSample: Int, toSample: Int): FloatArray {
        synchronized(stream) {
            // Clamps the range to the samples still held. With streamBase 160000, a request from
            // 100000 starts at 160000, and an end past streamCount stops at streamCount.
            val f = fromSample.coerceIn(streamBase, streamCount)
            val t = toSample.coerceIn(f, streamCount)
            val out = FloatArray(t - f)
            // pos is the global start of each window. Windows that end at or before f are skipped,
            // the loop stops at the first window that starts at or after t, and the overlap is
            // copied. For a window [1024,1536) with f=1200 and t=1400, a=176 and b=376, so 200
            // samples are copied.
            var pos = streamBase; var off = 0
            for (w in stream) {
                val s = pos; val e = pos + w.size; pos = e
                if (e <= f) continue
                if (s >= t) break
                val a = (f - s).coerceAtLeast(0)
                val b = (t - s).coerceAtMost(w.size)
                System.arraycopy(w, a, out, off, b - a); off += b - a
            }
            return out
        }
    }

    override fun onCreate() {
        super.onCreate()
        Diag.init(this, "diag_asr.log")
        Diag.i("asr service created (pid ${Process.myPid()})")
        // All client commands and posted tasks run serially on this thread, so its blocking calls
        // (the model load wait, thread joins) delay the commands that follow.
        worker = HandlerThread("asr-worker").apply { start() }
        workerHandler = Handler(worker.looper)
    

        // The client's Messenger targets the same looper as workerHandler, so message handling and
        // posted work never overlap.
        messenger = Messenger(Handler(worker.looper) { handle(it); true })
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        Diag.i("asr service destroyed (recording=$recording)")
        // Clearing recording ends the mic loop and lets the decode loop exit when no stop is
        // pending.
        recording = false
        releaseAll()
        // shutdownNow also drops preloads that have not started yet.
        loader.shutdownNow()
        vad?.release(); vad = null
        worker.quitSafely()
        super.onDestroy()
    }

    /**
     * Внешняя команда из шторки.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the unload action does work here; ACTION_KEEP and a null intent just return.
        if (intent?.action == ACTION_UNLOAD) {
            // выгрузка — на worker-потоке, как и остальные команды
            workerHandler.post {
            if (recording) stopRecording(committed = false)
            // the decode thread ends its current phrase, or a committed stop's queue, first
            decodeThread?.join()
            releaseAll()
            vad?.release(); vad = null
            state(AsrProtocol.STATE_IDLE); leaveForeground()
                Log.i(TAG, "модели выгружены по кнопке уведомления")
            }
        }
        // The system does not recreate the service after killing it; a client must bind again.
        return START_NOT_STICKY
    }

    private fun enterForeground(spec: AsrSpec) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.asr_channel), NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                })
            val unload = Intent(this, AsrService::class.java).setAction(ACTION_UNLOAD)
            // Tapping the notification's unload button delivers ACTION_UNLOAD to onStartCommand.
            val unloadPi = PendingIntent.getService(
                this, NOTIF_ID, unload,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(getString(R.string.asr_notif_title))
                .setContentText(getString(R.string.asr_notif_text, spec.title))
                .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, getString(R.string.asr_notif_unload), unloadPi)
                .build()
            // The first time only, the service starts itself so that it becomes a started service.
            // The startForeground call below must follow a startForegroundService call.
            if (!inForeground) {
                // сервис переводится в foreground через startForegroundService
                ContextCompat.startForegroundService(this,
                    Intent(this, AsrService::class.java).setAction(ACTION_KEEP))
            }
            // From API 34, startForeground is given the special-use service type; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else startForeground(NOTIF_ID, n)
            inForeground = true
        } catch (e: Exception) {
            Log.w(TAG, "foreground для модели недоступен: ${e.message}")
        }
    }

    private fun leaveForeground() {
        if (!inForeground) return
        inForeground = false
        // stopSelf ends the started state; the service still lives while a client stays bound.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    // ──── обмен с клиентом ────────────────────────────────────────────────

    private fun handle(msg: Message) {
        // Every message may replace the reply target, so replies go to whoever sent last.
        msg.replyTo?.let { client = it }
        // keepMs changes only when the key is present, so other messages leave the earlier value.
        msg.data?.takeIf { it.containsKey(AsrProtocol.KEY_KEEP_MS) }?.let { keepMs = it.getLong(AsrProtocol.KEY_KEEP_MS) }
        // подсказки могут прийти с любым сообщением
        msg.data?.getString(AsrProtocol.KEY_HOTWORDS)?.let {
            // Counts '/'-separated hints: "a/b/c" has 2 slashes, giving 3, and an empty string
            // gives 0. It logs at most 300 characters, and only when the value changes.
            if (it != AsrEngine.hotwords) Diag.i("hotwords: ${it.count { c -> c == '/' } + if (it.isEmpty()) 0 else 1} шт.: ${it.take(300)}")
            AsrEngine.hotwords = it
        }
        when (msg.what) {
            // Ignored during a take; after the load, an idle release is scheduled with the current
            // keepMs.
            AsrProtocol.MSG_PREPARE -> { if (!recording) { prepare(lang(msg)); scheduleIdleRelease() } }
            AsrProtocol.MSG_START -> {
                // A missing key means VAD streaming; START during a take only switches language.
                streaming = msg.data?.getBoolean(AsrProtocol.KEY_STREAM, true) ?: true
                if (recording) switchLanguage(lang(msg)) else startRecording(lang(msg))
            }
            AsrProtocol.MSG_STOP -> stopRecording(committed = true)
            AsrProtocol.MSG_CANCEL -> stopRecording(committed = false)
            AsrProtocol.MSG_DECODE_WAV -> {
                val p = msg.data?.getString(AsrProtocol.KEY_PATH)
                // This local shadows the `stream` field; it only chooses the VAD replay over a
                // whole-file decode.
                val stream = msg.data?.getBoolean(AsrProtocol.KEY_STREAM, false) == true
                if (stream && p != null) simulateFromWav(p) else decodeWav(p)
            }
            // Same teardown as the notification's unload, followed by an explicit stopSelf.
            AsrProtocol.MSG_RELEASE -> { if (recording) stopRecording(committed = false); decodeThread?.join(); releaseAll(); vad?.release(); vad = null; state(AsrProtocol.STATE_IDLE); leaveForeground(); stopSelf() }
        }
    }

    /**
     * With no language in the message, "ru" is used.
     */
    private fun lang(msg: Message) = msg.data?.getString(AsrProtocol.KEY_LANG) ?: "ru"

    // ──── модель ──────────────────────────────────────────────────────────

    /** Поднимает модель, если её ещё нет, и возвращает её. null — отказ (всё уже послано клиенту). */
    private fun prepare(langOrId: String): AsrEngine? {
        // The argument is tried as a spec id first, then as a language.
        val spec = AsrSpec.byId(langOrId) ?: AsrSpec.forLang(langOrId)
        // A cached model becomes current at once: no LOADING state and no foreground notification.
        engines[spec.id]?.let {
            engine = it; state(AsrProtocol.STATE_READY); preloadOthers(); return it
        }
        val store = ModelStore(this)
        if (!store.isReady(spec)) { fail("модель «${spec.title}» не скачана"); return null }

        // ожидаемое время загрузки — по прошлой загрузке этой модели
        val expected = timing.getLong("load_ms_${spec.id}", if (spec.id == AsrSpec.RU.id) 6500L else 4500L)
        // With no recorded load time, the expected time is 6500 ms for the RU spec and 4500 ms for
        // others; it goes out with LOADING so the client can show progress.
        send(AsrProtocol.MSG_STATE, Bundle().apply {
            putString(AsrProtocol.KEY_STATE, AsrProtocol.STATE_LOADING)
            putLong(AsrProtocol.KEY_MS, expected)
        })

        // Enters foreground before the long load starts.
        enterForeground(spec)
        try {
            // Blocks the worker until the loader thread finishes. If a preload is running, this
            // waits behind it, and loadOrGet then returns the preloaded model for the same spec.
            val e = loader.submit(Callable { loadOrGet(spec) }).get()
            engine = e; state(AsrProtocol.STATE_READY); preloadOthers(); return e
        } catch (ex: Throwable) {
            Log.e(TAG, "не удалось создать распознаватель", ex)
            // Stays in foreground if other models are still loaded.
            if (engines.isEmpty()) leaveForeground()
            // Failures from the executor arrive wrapped, so the cause's message is shown when
            // there is one.
            fail("модель не загрузилась: ${ex.cause?.message ?: ex.message}")
            return null
        }
    }

    /** Выгрузить все модели. */
    private fun releaseAll() {
        // A failing release does not stop the others from being released.
        engines.values.forEach { runCatching { it.release() } }
        engines.clear(); engine = null
    }

    /** Создаёт модель или отдаёт живую. Из любого потока. */
    private fun loadOrGet(spec: AsrSpec): AsrEngine {
        // The check and the insert are not atomic; in this class the method only runs on the
        // single loader thread, which serializes them.
        engines[spec.id]?.let { return it }
        val t0 = System.currentTimeMillis()
        val e = AsrEngine.create(ModelStore(this), spec)
        engines[spec.id] = e
        val took = System.currentTimeMillis() - t0
        // Only real loads are timed; a cache hit returns above without touching the prefs.
        timing.edit().putLong("load_ms_${spec.id}", took).apply()
        Log.i(TAG, "модель ${spec.id} загружена за $took мс (в памяти: ${engines.keys})")
        return e
    }

    /**
     * Остальные скачанные модели поднимаем в фоне, по одной, на потоке loader,
     * если хватает свободной памяти.
     */
    private fun preloadOthers() {
        // The candidate list is fixed on the caller's thread; each task checks the cache again
        // because an earlier task may have loaded that model.
        val store = ModelStore(this)
        AsrSpec.all.filter { !engines.containsKey(it.id) && store.isReady(it) }.forEach { other ->
            loader.execute {
                if (engines.containsKey(other.id)) return@execute
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
                // Needs twice the model's size plus 300 MiB available; for example, a 200 MiB
                // model needs 700 MiB free.
                val need = other.totalBytes * 2 + 300L * 1024 * 1024
                if (mi.availMem < need) {
                    Log.i(TAG, "предзагрузка ${other.id} пропущена: свободно ${mi.availMem shr 20} МБ, нужно ~${need shr 20} МБ")
                    return@execute
                }
                // A failed preload is only logged; prepare loads that model later on demand.
                runCatching { loadOrGet(other) }
                    .onFailure { Log.w(TAG, "предзагрузка ${other.id} не удалась", it) }
            }
        }
    }

    /**
     * При нехватке памяти выбрасываем все модели, кроме текущей.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Acts only at RUNNING_CRITICAL or more severe levels, and only when more than the current
        // model is loaded.
        if (level < TRIM_MEMORY_RUNNING_CRITICAL || engines.size <= 1) return
        // Runs on the worker so that the choice of the current engine is made between commands.
        workerHandler.post {
            val keep = engine?.spec?.id
            engines.keys.filter { it != keep }.forEach { id ->
                engines.remove(id)?.let { runCatching { it.release() } }
            }
            Log.i(TAG, "мало памяти: оставлена только $keep")
        }
    }

    /** Vad один на сервис; при повторном использовании сбрасывается. */
    private fun ensureVad(): Vad {
        // A reused VAD is reset so that no speech state carries over from the last take.
        vad?.let { it.reset(); return it }
        // Durations are in seconds and windowSize is in samples: a 0.45 s pause closes a phrase,
        // speech shorter than 0.25 s is not a phrase, and the threshold is 0.5.
        return Vad(assets, VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = "silero_vad.onnx",
                threshold = 0.5f,
                minSilenceDuration = 0.45f,
                minSpeechDuration = 0.25f,
                windowSize = WINDOW,
                maxSpeechDuration = 12f,
            ),
            sampleRate = SAMPLE_RATE, numThreads = 1, provider = "cpu",
        )).also { vad = it }
    }

    private fun switchLanguage(langOrId: String) {
        val spec = AsrSpec.byId(langOrId) ?: AsrSpec.forLang(langOrId)
        val cur = engine?.spec?.id
        // Same model: only RECORDING is announced again, and the take goes on.
        if (cur == spec.id) { state(AsrProtocol.STATE_RECORDING); return }
        // сказанное дораспознаём старой моделью, потом запись на новой
        stopRecording(committed = true)
        // Waits at most 20 s for the decode thread before the new take starts.
        decodeThread?.join(20_000)
        startRecording(langOrId)
    }

    // ──── запись ──────────────────────────────────────────────────────────

    private fun startRecording(langOrId: String) {
        if (recording) return
        // On failure, prepare has already sent the error.
        if (prepare(langOrId) == null) return  // prepare уже известил клиента

        // Uses the platform minimum buffer, but at least 4096 bytes; AudioRecord gets four times
        // that.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val ar = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        } catch (e: Throwable) { fail("нет доступа к микрофону: ${e.message}"); return }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            fail("микрофон занят или нет разрешения"); ar.release(); return
        }

        // Queues and the ring are cleared before the threads start, so nothing from the last take
        // is decoded.
        synchronized(lock) { finalJobs.clear(); partialJob = null }
        clearStream()
        speechPeak = 0f

        // With no VAD, the mic loop only fills the ring, and stopRecording queues it as one
        // phrase.
        val v = if (streaming) ensureVad() else null  // без VAD вся запись идёт одной фразой
        // Set before the decode thread starts, because that thread exits when recording,
        // finishAfterQueue and stopping are all false.
        recording = true
        state(AsrProtocol.STATE_RECORDING)
        ar.startRecording()
        startDecodeThread()

        micThread = Thread {
            val shorts = ShortArray(WINDOW)
            val buf = FloatArray(WINDOW)
            var speechStart = -1           // в глобальных сэмплах
            var lastPartial = System.currentTimeMillis()
            var lastSpeech = System.currentTimeMillis()
            var total = 0
            // The cap is 28,800,000 samples with VAD and 1,920,000 without, which is exactly the
            // ring, so a take without VAD fits whole in slice(0, …).
            val cap = (if (v != null) MAX_SECONDS else RING_SECONDS) * SAMPLE_RATE
            var stopReason: String? = null

            while (recording) {
                if (total >= cap) { stopReason = "предел ${cap / SAMPLE_RATE} с"; break }
                // Counts from the last detected speech or closed segment, so 5 minutes of silence
                // ends the take.
                if (v != null && System.currentTimeMillis() - lastSpeech > SILENCE_STOP_MS) {
                    stopReason = "тишина 5 мин"; break
                }
                val n = ar.read(shorts, 0, WINDOW)
                // An empty or failed read is retried on the next loop turn.
                if (n <= 0) continue
                var peak = 0f
                for (i in 0 until n) { val f = shorts[i] / 32768f; buf[i] = f; if (abs(f) > peak) peak = abs(f) }
                // Pads a short read with zeros, because the VAD is always given a full 512-sample
                // window.
                if (n < WINDOW) Arrays.fill(buf, n, WINDOW, 0f)
                total += n
                // The level is peak times 2.5, capped at 1: a peak of 0.2 gives 0.5, and a peak of
                // 0.4 or more gives 1.
                send(AsrProtocol.MSG_LEVEL, Bundle().apply { putFloat(AsrProtocol.KEY_LEVEL, min(1f, peak * 2.5f)) })

                // The ring gets only the n real samples, so stream indices count real audio, not
                // padding.
                pushWindow(buf.copyOf(n))

                if (v == null) continue

                val b = buf.copyOf(buf.size)
                v.acceptWaveform(b)

                if (v.isSpeechDetected()) {
                    lastSpeech = System.currentTimeMillis()
                    // streamCount already includes this window, so streamCount - n is its start.
                    // For example, 20480 - 512 - 4800 = 15168.
                    if (speechStart < 0) speechStart = (streamCount - n - PRE_ROLL).coerceAtLeast(0)
                }

                // закрытые паузой фразы сразу уходят в очередь распознавания
                while (!v.empty()) {
                    // Each closed segment gets 0.3 s before and 0.1 s after: a segment starting at
                    // 32000 with 8000 samples is sliced as [27200, 41600), and slice clamps the
                    // end to what is recorded.
                    val seg = v.front(); v.pop()
                    val from = (seg.start - PRE_ROLL).coerceAtLeast(0)
                    val to = seg.start + seg.samples.size + POST_ROLL
                    queueFinal(slice(from, to))
                    speechStart = -1; lastSpeech = System.currentTimeMillis()
                }

                // черновик текущей фразы — не чаще раза в PARTIAL_MS
                val now = System.currentTimeMillis()
                // A draft needs more than 0.6 s (9600 samples) of the current phrase and more than
                // 800 ms since the last draft.
                if (speechStart >= 0 && streamCount - speechStart > SAMPLE_RATE * 0.6 &&
                    now - lastPartial > PARTIAL_MS) {
                    lastPartial = now
                    val p = slice(speechStart, streamCount)
                    // phraseSeq is the number the next final phrase will take, so a draft and its
                    // final phrase share a number.
                    synchronized(lock) { partialJob = Job(p, phraseSeq) }
                }
            }
            ar.stop(); ar.release()
            // On a self-stop (cap or silence), the worker commits what was said, then tells the
            // client why the mic stopped.
            stopReason?.let { why ->
                Diag.i("asr: запись остановлена сама: $why")
                workerHandler.post { stopRecording(committed = true); fail("Микрофон выключен: $why") }
            }
        }.apply { start() }
    }

    /** Поставить фразу в очередь распознавания. */
    private fun queueFinal(samples: FloatArray) {
        // The phrase takes the current number, the counter moves on, and the pending draft is
        // dropped because the final phrase replaces it.
        synchronized(lock) { finalJobs.addLast(Job(samples, phraseSeq)); phraseSeq++; partialJob = null }
    }

    /** Вызывать только из worker-потока. */
    private fun stopRecording(committed: Boolean) {
        if (!recording) return
        // Keeps the decode thread alive in the gap between recording becoming false and
        // finishAfterQueue being set.
        stopping = committed
        recording = false
        // Waits up to 1.2 s for the mic thread, so later ring and VAD reads see its last window.
        micThread?.join(1200); micThread = null

        // Cancel: queued phrases and audio are discarded, and READY and DONE are sent at once.
        if (!committed) {
            synchronized(lock) { finalJobs.clear(); partialJob = null }
            clearStream()
            // MSG_DONE tells the client the session is over. A committed stop sends it only after the
            // queue drains.
            state(AsrProtocol.STATE_READY); send(AsrProtocol.MSG_DONE, Bundle())
            scheduleIdleRelease(); return
        }

        if (streaming) {
            // что не закрылось паузой — дослать из VAD
            val v = vad
            if (v != null) {
                // Flushing closes the phrase still open at stop, so it is queued like the others.
                v.flush()
                while (!v.empty()) {
                    val seg = v.front(); v.pop()
                    val from = (seg.start - PRE_ROLL).coerceAtLeast(0)
                    queueFinal(slice(from, seg.start + seg.samples.size + POST_ROLL))
                }
            }
            synchronized(lock) { partialJob = null }
        } else {
            // Without VAD, the ring is one phrase if it holds more than 0.25 s (4000 samples);
            // slice(0, …) starts at the oldest sample still held.
            val total = synchronized(stream) { streamCount - streamBase }
            if (total > SAMPLE_RATE / 4) queueFinal(slice(0, streamCount))
        }

        // decodeThread сам доиграет очередь и только потом сообщит IDLE
        synchronized(lock) { finishAfterQueue = true; stopping = false }
        // finishAfterQueue is written before stopping is cleared, so the decode thread never sees
        // both unset while the last phrases are queued; wake does nothing because the decode loop
        // polls every 40 ms.
        wake()
    }

    /** Пик громкости распознанной речи — ориентир для отсева междометий. */
    @Volatile private var speechPeak = 0f

    private fun peakOf(s: FloatArray): Float {
        var p = 0f
        // The largest absolute sample, in the same [-1, 1) scale as the converted mic data.
        for (v in s) if (abs(v) > p) p = abs(v)
        return p
    }

    /**
     * Судьба распознанного: текст или null, если он отброшен, и пометки для журнала.
     * Междометие на отрезке заметно тише прошлой речи отбрасывается.
     */
    private fun judge(d: AsrEngine.Decoded, peak: Float): Pair<String?, String> {
        val text = d.text
        val note = StringBuilder()
        // The note only reports the engine's guarded flag; the text is kept.
        if (d.guarded) note.append(" [подсказки отброшены]")
        if (text.isBlank()) return null to note.toString()
        // Filler-only text is dropped when its chunk's peak is under 30% of the loudest speech so
        // far: with speechPeak 0.5, fillers under 0.15 are dropped. Nothing is dropped before any
        // speech has set the peak.
        if (Fillers.only(text)) {
            if (speechPeak > 0f && peak < speechPeak * FILLER_PEAK_RATIO)
                return null to note.append(" [междометие на тихом отрезке — отброшено]").toString()
        } else if (peak > speechPeak) {
            speechPeak = peak
        }
        return text to note.toString()
    }

    /** decodeThread: готовые фразы сначала, черновик — только когда их нет. */
    private fun startDecodeThread() {
        // Если прошлый поток ещё не дошёл до остановки — он и довычитает новую очередь.
        if (decodeThread?.isAlive == true) return

        // Cleared on each new thread so an earlier stop's flag does not end this one at once.
        finishAfterQueue = false
        decodeThread = Thread {
            while (true) {
                var job: Job?
                var committed = false
                synchronized(lock) {
                    // Final phrases always come before the draft; a draft is taken only when no
                    // final phrase waits.
                    if (finalJobs.isNotEmpty()) { job = finalJobs.removeFirst(); committed = true }
                    else if (partialJob != null) { job = partialJob; partialJob = null }
                    else job = null
                }
                if (job == null) {
                    if (!recording && finishAfterQueue) {
                        synchronized(lock) {
                            // The queue is checked again under lock so a phrase queued in the
                            // meantime is not lost before DONE.
                            if (finalJobs.isEmpty() && partialJob == null) {
                                finishAfterQueue = false; state(AsrProtocol.STATE_READY); send(AsrProtocol.MSG_DONE, Bundle()); scheduleIdleRelease(); return@Thread
                            }
                        }
                    }
                    // With no take and no pending stop, the thread ends with nothing to report.
                    if (!recording && !finishAfterQueue && !stopping) return@Thread
                    Thread.sleep(40); continue
                }
                val j = job ?: continue
                // If the models were unloaded, the thread ends and leaves its queue undecoded.
                val eng = engine ?: return@Thread  // модель уже сняли
                if (committed) state(AsrProtocol.STATE_DECODING)
                val t0 = System.currentTimeMillis()
                val d = try { eng.decode(j.samples) } catch (e: Throwable) {
                    Log.e(TAG, "ошибка распознавания", e)
                    // A failed decode is reported and that job is skipped; the loop goes on.
                    fail("ошибка распознавания: ${e.message}"); continue
                }
                val ms = System.currentTimeMillis() - t0
                val peakS = peakOf(j.samples)
                val (text, note) = judge(d, peakS)
                // Final phrases are always sent, even with empty text, so the client gets each
                // phrase number; drafts are sent only when text is kept.
                if (text != null || committed)
                    send(if (committed) AsrProtocol.MSG_RESULT else AsrProtocol.MSG_PARTIAL, Bundle().apply {
                        putString(AsrProtocol.KEY_TEXT, text ?: "")
                        putLong(AsrProtocol.KEY_MS, ms)
                        putInt(AsrProtocol.KEY_PHRASE, j.phrase)
                    })
                val who = if (committed) "фраза" else "черновик"
                // For example, 24000 samples give "1.5 с".
                val dur = "%.1f с пик %.2f".format(j.samples.size / SAMPLE_RATE.toFloat(), peakS)
                val line = "$who #${j.phrase} $dur за $ms мс$note: ${d.text}"
                // фразы и черновики с пометками — в файл диагностики, прочие черновики — в logcat
                if (committed || note.isNotEmpty()) Diag.i(line) else Log.i(TAG, line)
                // After a final phrase during a take, the state goes back from DECODING to
                // RECORDING.
                if (committed && recording) state(AsrProtocol.STATE_RECORDING)
            }
        }.apply { start() }
    }

    private fun wake() { /* очередь читается циклом с коротким сном */ }

    // ──── wav-файлы ───────────────────────────────────────────────────────

    private fun simulateFromWav(path: String) {
        // Uses the current model, or loads the first downloaded spec.
        val eng: AsrEngine = engine ?: run {
            val spec = AsrSpec.all.firstOrNull { ModelStore(this).isReady(it) } ?: run { fail("ни одна модель не скачана"); return }
            prepare(spec.id) ?: return
        }
        val wave = WaveReader.readWaveFromFile(path)
        val v = ensureVad()
        // No mic is involved; recording and streaming are set so the decode thread treats the file
        // like a live take.
        streaming = true
        recording = true
        speechPeak = 0f
        state(AsrProtocol.STATE_RECORDING)
        startDecodeThread()
        clearStream()
        Thread {
            var speechStart = -1
            var lastPartial = System.currentTimeMillis()
            var i = 0
            // Only full 512-sample windows are fed; a shorter tail is not fed.
            while (i + WINDOW <= wave.samples.size) {
                val buf = wave.samples.copyOfRange(i, i + WINDOW)
                i += WINDOW
                pushWindow(buf)
                v.acceptWaveform(buf)
                if (v.isSpeechDetected() && speechStart < 0) {
                    speechStart = (streamCount - WINDOW - PRE_ROLL).coerceAtLeast(0)
                }
                while (!v.empty()) {
                    val seg = v.front(); v.pop()
                    val from = (seg.start - PRE_ROLL).coerceAtLeast(0)
                    queueFinal(slice(from, seg.start + seg.samples.size + POST_ROLL))
                    speechStart = -1
                }
                val now = System.currentTimeMillis()
                if (speechStart >= 0 && streamCount - speechStart > SAMPLE_RATE * 0.6 &&
                    now - lastPartial > PARTIAL_MS) {
                    lastPartial = now
                    val p = slice(speechStart, streamCount)
                    synchronized(lock) { partialJob = Job(p, phraseSeq) }
                }
                // 512 samples at 16 kHz last 32 ms, so this matches real-time pacing.
                Thread.sleep(32)  // подаём звук в темпе реального времени
            }
            v.flush()
            while (!v.empty()) {
                val seg = v.front(); v.pop()
                val from = (seg.start - PRE_ROLL).coerceAtLeast(0)
                queueFinal(slice(from, seg.start + seg.samples.size + POST_ROLL))
            }
            // The decode thread drains the queue, then reports ready and MSG_DONE.
            synchronized(lock) { partialJob = null; finishAfterQueue = true }
            recording = false
            if (eng !== engine) Log.w(TAG, "модель подменилась во время прогона")
        }.start()
    }

    private fun decodeWav(path: String?) {
        if (path == null) { fail("нет пути к файлу"); return }
        // Decodes the whole file at once on the worker, without VAD, phrase numbers or drafts.
        val eng: AsrEngine = engine ?: run {
            val spec = AsrSpec.all.firstOrNull { ModelStore(this).isReady(it) } ?: run { fail("ни одна модель не скачана"); return }
            prepare(spec.id) ?: return
        }
        state(AsrProtocol.STATE_DECODING)
        val t0 = System.currentTimeMillis()
        val text = try { eng.decodeWav(path) } catch (e: Throwable) { fail("ошибка разбора wav: ${e.message}"); return }
        send(AsrProtocol.MSG_RESULT, Bundle().apply {
            putString(AsrProtocol.KEY_TEXT, text)
            putLong(AsrProtocol.KEY_MS, System.currentTimeMillis() - t0)
        })
        send(AsrProtocol.MSG_DONE, Bundle())
        state(AsrProtocol.STATE_READY)
    }

    // ──── обратная связь ──────────────────────────────────────────────────

    private fun scheduleIdleRelease() {
        // Removes any earlier pending release, so only one is ever scheduled and each call starts
        // the wait again.
        workerHandler.removeCallbacks(idleRelease)
        keepMs.takeIf { it > 0 }?.let { workerHandler.postDelayed(idleRelease, it) }
    }

    private fun state(s: String) = send(AsrProtocol.MSG_STATE, Bundle().apply {
        putString(AsrProtocol.KEY_STATE, s)
    })
    private fun fail(text: String) = send(AsrProtocol.MSG_ERROR, Bundle().apply {
        putString(AsrProtocol.KEY_TEXT, text)
    })
    private fun send(what: Int, data: Bundle) {
        // With no client, messages from any thread are dropped silently.
        val c = client ?: return
        try { c.send(Message.obtain(null, what).apply { this.data = data }) }
        catch (e: RemoteException) { client = null }  // клиент умер — забываем его
    }
}

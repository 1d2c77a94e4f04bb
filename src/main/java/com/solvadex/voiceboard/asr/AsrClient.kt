/*
 * Client side of a Messenger link to AsrService: commands are packed into Message bundles and sent
 * to the bound service, while replies arrive through a main-looper Handler and are unpacked into
 * Callbacks calls. Every command calls bind() first, and messages created before
 * onServiceConnected wait in pending and are flushed in order once the binder arrives. A
 * disconnect or a dead binding clears that queue and calls onDisconnected. unbind() drops the
 * service reference but leaves pending as it is.
 */
package com.solvadex.voiceboard.asr

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/** Обёртка над AsrService. Все колбэки уже на главном потоке. */
class AsrClient(private val context: Context, private val cb: Callbacks) {

    /**
     * The richer overloads forward to the shorter ones by default. An implementer must override
     * only onState(String), onResult(String, Long) and onError. The extra ms and phrase values are
     * dropped unless the richer overload is overridden.
     */
    interface Callbacks {
        fun onState(state: String, ms: Long) { onState(state) }
        fun onState(state: String)
        fun onResult(text: String, ms: Long, phrase: Int) { onResult(text, ms) }
        fun onResult(text: String, ms: Long)
        fun onPartial(text: String, phrase: Int) { onPartial(text) }
        fun onPartial(text: String) {}
        fun onLevel(level: Float) {}
        fun onError(message: String)
        /** Связь с сервисом потеряна. */
        fun onDisconnected() {}
        fun onDone() {}
    }

    private var service: Messenger? = null
    var bound = false
        private set

    // Сообщения, отправленные до подключения к сервису.
    private val pending = ArrayList<Message>()

    /**
     * Missing bundle values fall back to an empty string, 0, or -1 for phrase. Unknown what codes
     * are ignored, and the handler always reports the message as handled.
     */
    private val incoming = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val d = msg.data
        when (msg.what) {
            AsrProtocol.MSG_STATE -> cb.onState(
                d?.getString(AsrProtocol.KEY_STATE) ?: "", d?.getLong(AsrProtocol.KEY_MS) ?: 0L,
            )
            AsrProtocol.MSG_RESULT -> cb.onResult(
                d?.getString(AsrProtocol.KEY_TEXT) ?: "",
                d?.getLong(AsrProtocol.KEY_MS) ?: 0L,
                d?.getInt(AsrProtocol.KEY_PHRASE, -1) ?: -1,
            )
            AsrProtocol.MSG_PARTIAL -> cb.onPartial(
                d?.getString(AsrProtocol.KEY_TEXT) ?: "",
                d?.getInt(AsrProtocol.KEY_PHRASE, -1) ?: -1,
            )
            AsrProtocol.MSG_LEVEL -> cb.onLevel(d?.getFloat(AsrProtocol.KEY_LEVEL) ?: 0f)
            AsrProtocol.MSG_ERROR -> cb.onError(d?.getString(AsrProtocol.KEY_TEXT) ?: "")
            AsrProtocol.MSG_DONE -> cb.onDone()
        }
        true
    })

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = Messenger(binder)
            // Queued commands are sent in the order they were issued, and the queue is then
            // cleared, so commands given before connection are not lost.
            pending.forEach { send(it) }
            pending.clear()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            service = null; pending.clear(); cb.onDisconnected()
        }
        // Привязка умерла: отвязываемся и сбрасываем состояние.
        override fun onBindingDied(name: ComponentName) {
            runCatching { context.unbindService(this) }
            // Resetting bound lets the next command's bind() create a fresh binding instead of
            // returning early.
            bound = false; service = null; pending.clear(); cb.onDisconnected()
        }
    }

    fun bind() {
        if (bound) return
        val intent = Intent(context, AsrService::class.java)
        // bound holds bindService's result, so a refused bind leaves it false and the next command
        // tries binding again.
        bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        if (!bound) return
        runCatching { context.unbindService(conn) }
        bound = false
        service = null
    }

    fun prepare(lang: String, keepMs: Long = 0, hotwords: String? = null) =
        cmd(AsrProtocol.MSG_PREPARE) {
            putString(AsrProtocol.KEY_LANG, lang)
            hotwords?.let { putString(AsrProtocol.KEY_HOTWORDS, it) }
            putLong(AsrProtocol.KEY_KEEP_MS, keepMs)
        }

    fun start(lang: String, streaming: Boolean = true, keepMs: Long = 0, hotwords: String? = null) =
        cmd(AsrProtocol.MSG_START) {
            putString(AsrProtocol.KEY_LANG, lang)
            hotwords?.let { putString(AsrProtocol.KEY_HOTWORDS, it) }
            putBoolean(AsrProtocol.KEY_STREAM, streaming)
            putLong(AsrProtocol.KEY_KEEP_MS, keepMs)
        }

    fun stop() = cmd(AsrProtocol.MSG_STOP)
    fun cancel() = cmd(AsrProtocol.MSG_CANCEL)
    fun release() = cmd(AsrProtocol.MSG_RELEASE)

    fun decodeWav(path: String, viaVad: Boolean = false) = cmd(AsrProtocol.MSG_DECODE_WAV) {
        putString(AsrProtocol.KEY_PATH, path)
        putBoolean(AsrProtocol.KEY_STREAM, viaVad)
    }

    /**
     * Every command carries replyTo = incoming so the service can answer this client. With no
     * connected service yet, the message is queued rather than dropped.
     */
    private fun cmd(what: Int, body: (Bundle.() -> Unit)? = null) {
        val msg = Message.obtain(null, what)
        msg.data = Bundle().apply { body?.invoke(this) }
        msg.replyTo = incoming
        bind()
        if (service == null) pending.add(msg) else send(msg)
    }

    private fun send(msg: Message) {
        // Ошибки отправки глушим.
        runCatching { service?.send(msg) }
    }
}

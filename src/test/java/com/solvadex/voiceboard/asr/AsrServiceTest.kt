/*
 * Checks how long AsrService keeps a loaded model. With a keep time sent in a prepare, the model
 * stays ready until that time passes, and the unload intent releases it at once. A release or
 * unload first waits for the running recording and for every phrase still queued for decoding. The
 * client callbacks and the raw reply handler both append to thread-safe lists, because the reply
 * handler runs on the service's own sending threads while the test thread reads the lists inside
 * waitFor.
 */
package com.solvadex.voiceboard.asr

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AsrServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val states = CopyOnWriteArrayList<String>()
    private val client = AsrClient(app, object : AsrClient.Callbacks {
        override fun onState(state: String) { states += state }
        override fun onResult(text: String, ms: Long) {}
        override fun onError(message: String) {}
    })

    /**
     * Starts from an empty state log, prepares the RU model with a 60 s keep and waits until READY
     * is the latest state; if 10 s pass first, the assertion fails.
     */
    private fun loaded() {
        states.clear()
        client.prepare(AsrSpec.RU.id, keepMs = 60_000)
        AsrFixtures.waitFor { states.lastOrNull() == AsrProtocol.STATE_READY }
        assertEquals(AsrProtocol.STATE_READY, states.last())
    }

    @Test
    fun modelIsKeptForKeepMsThenReleasedAndTheNotificationsUnloadReleasesIt() {
        // Every spec gets complete model files, so the service never finds a model missing.
        AsrSpec.all.forEach { AsrFixtures.model(app, it) }
        val service = AsrFixtures.bindService()
        loaded()
        // 50 s of the 60 s keep on the virtual clock; the 300 ms real sleep gives the service's
        // threads time to react, and the model must still be READY.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        Thread.sleep(300)
        assertEquals(AsrProtocol.STATE_READY, states.last())
        // 50 + 11 = 61 s passes the 60 s keep, so the service drops the model and reports IDLE.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        assertEquals(AsrProtocol.STATE_IDLE, states.last())

        loaded()
        // The same intent action the notification's unload sends, delivered through startCommand.
        service.withIntent(Intent(app, AsrService::class.java).setAction(AsrService.ACTION_UNLOAD)).startCommand(0, 1)
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        assertEquals(AsrProtocol.STATE_IDLE, states.last())
        service.destroy()
    }

    @Test
    fun releasesWaitForTheRecordingAndTheQueuedPhrases() {
        AsrSpec.all.forEach { AsrFixtures.model(app, it) }
        val service = AsrFixtures.bindService()
        // The service's own protocol, with a reply handler that holds a final result while [gate] is shut.
        val got = CopyOnWriteArrayList<Int>()
        val gate = CountDownLatch(1)
        val held = CountDownLatch(1)
        val replies = Messenger(object : Handler(Looper.getMainLooper()) {
            // Overriding sendMessageAtTime catches each reply on the sender's thread before
            // anything is queued. A MSG_RESULT blocks that thread on gate after signalling held,
            // which keeps a final result undelivered. Returning true without enqueueing means
            // handleMessage never runs, so all the recording happens here.
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
                if (msg.what == AsrProtocol.MSG_RESULT) { held.countDown(); gate.await() }
                got += msg.what
                msg.data?.getString(AsrProtocol.KEY_STATE)?.let { states += it }
                return true
            }
        })
        val to = Messenger(service.get().onBind(null))
        // Every command carries the RU id, a 60 s keep and the reply messenger, whichever message
        // it is.
        fun cmd(what: Int) = to.send(Message.obtain(null, what).apply {
            data = Bundle().apply { putString(AsrProtocol.KEY_LANG, AsrSpec.RU.id); putLong(AsrProtocol.KEY_KEEP_MS, 60_000) }
            replyTo = replies
        })
        // An empty PCM array, so the mic gives silence from the first read.
        ShadowAudioRecord.setSourceProvider { AsrFixtures.Mic(ShortArray(0)) }
        // an unload while recording ends the session first
        cmd(AsrProtocol.MSG_START)
        AsrFixtures.waitFor { states.lastOrNull() == AsrProtocol.STATE_RECORDING }
        cmd(AsrProtocol.MSG_RELEASE)
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        // A release during recording ends the session with DONE, then a STATE message carrying
        // IDLE.
        assertEquals(listOf(AsrProtocol.MSG_DONE, AsrProtocol.MSG_STATE), got.takeLast(2))

        // two phrases; the first one's result is held while the second waits in the queue
        val sound = AsrFixtures.Mic(AsrFixtures.speech(0.3f) + AsrFixtures.speech(0.25f))
        ShadowAudioRecord.setSourceProvider { sound }
        cmd(AsrProtocol.MSG_START)
        // Waits until the mic has handed out all of its sound and the first phrase's result is
        // blocked in the reply handler.
        AsrFixtures.waitFor { sound.done && held.count == 0L }
        cmd(AsrProtocol.MSG_STOP)
        cmd(AsrProtocol.MSG_PREPARE)
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_READY }
        // the keep time runs out while the queue is decoded, then the notification's unload comes
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        Thread.sleep(300)
        assertEquals(AsrProtocol.STATE_READY, states.last())
        service.withIntent(Intent(app, AsrService::class.java).setAction(AsrService.ACTION_UNLOAD)).startCommand(0, 1)
        Thread.sleep(300)
        // Opening the gate frees the held result; only then may the queued unload finish with
        // IDLE.
        gate.countDown()
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        // Both phrases are delivered before the release, and the session's DONE is sent.
        assertEquals(2, got.count { it == AsrProtocol.MSG_RESULT })
        assertTrue(AsrProtocol.MSG_DONE in got)
        // Later tests must not read this mic's leftover silence.
        ShadowAudioRecord.clearSource()
        service.destroy()
    }
}

/*
 * Drives dictation through the keyboard's 🎤 key, with Robolectric's AudioRecord shadow reading a
 * fixture mic and the fixture model in place. Holding the key records and lifting it stops. The
 * phrase is then typed with a capital at the sentence start and on a name, and its word pairs are
 * learnt. The strip reports an empty result or a lost service. A second test walks the permission
 * chain: mic first, notifications asked for once, then the missing-model message.
 */
package com.solvadex.voiceboard.ime

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.Intent
import android.view.MotionEvent
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.asr.AsrFixtures
import com.solvadex.voiceboard.asr.AsrService
import com.solvadex.voiceboard.asr.AsrSpec
import com.solvadex.voiceboard.core.Prefs
import com.solvadex.voiceboard.core.UserDict
import com.solvadex.voiceboard.ui.PermissionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance binds its own service, and tearDown destroys it after removing the mic
     * source.
     */
    private val service = AsrFixtures.bindService()

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        service.destroy()
    }

    /**
     * Only the non-empty strip items, so a message reads as a one-item list.
     */
    private fun strip(h: ImeHarness) = h.ime.strip.shownItems.filter { it.isNotEmpty() }
    private fun says(res: Int) = listOf(app.getString(res))

    /** Puts the finger on the 🎤 key or lifts it. */
    private fun mic(h: ImeHarness, action: Int) {
        h.keyLabels()
        // The key entry's second part is the key's rectangle; the touch lands at its centre.
        val r = h.ime.canvas.keys.first { it.first.label == "🎤" }.second
        h.ime.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0))
    }

    @Test
    fun dictatedPhraseIsTypedWithCapsThenEmptyAndLostServiceAreSaid() {
        // With both permissions granted, the mic key goes straight to recording instead of
        // starting PermissionActivity.
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        AsrSpec.all.forEach { AsrFixtures.model(app, it) }
        // The model as the settings panel stores it: a spec id; the text follows the layout's language.
        Prefs(app).asrLang = AsrSpec.RU.id
        // a slow last read: the stop waits for the mic thread while the decode thread looks for work
        val sound = AsrFixtures.Mic(AsrFixtures.speech(0.3f, 0.25f, 0.3f), pause = 300)
        // The 300 ms pause makes the reads after the sound slow, so the stop happens while the mic
        // thread is still inside a read.
        ShadowAudioRecord.setSourceProvider { sound }
        val h = ImeHarness().also { it.settle() }
        mic(h, MotionEvent.ACTION_DOWN)
        // The key stays down until all the speech has been read; after that the mic only returns
        // silence.
        AsrFixtures.waitFor { sound.done }
        mic(h, MotionEvent.ACTION_UP)
        // "Привет Маша привет" is 6 + 1 + 4 + 1 + 6 = 18 characters, so the wait ends once the
        // whole phrase is in.
        AsrFixtures.waitFor { h.text.length >= 18 }
        // sentence start, a name from names/ru.dict, an ordinary word
        assertEquals("Привет Маша привет", h.text)
        // the phrase's word pairs are learnt
        assertEquals(listOf("привет"), UserDict.nextsFor("маша", false, "ru", "", 3))
        // Done, the strip offers words again: a dictated word can be corrected.
        h.edit.setSelection(9)
        // Position 9 is inside "Маша" (7..10). onUpdateSelection is repeated from 18 to 9 until
        // the strip offers "Машина", and the pick then replaces the word.
        AsrFixtures.waitFor { h.ime.onUpdateSelection(18, 18, 9, 9, -1, -1); "Машина" in strip(h) }
        h.pick("Машина")

        // silence only
        mic(h, MotionEvent.ACTION_DOWN)
        // A press and an immediate lift record only the mic's trailing silence, so the result is
        // empty.
        mic(h, MotionEvent.ACTION_UP)
        AsrFixtures.waitFor { strip(h).isNotEmpty() }
        assertEquals(says(R.string.asr_empty), strip(h))

        mic(h, MotionEvent.ACTION_DOWN)
        // Dropping every bound connection while the key is down makes the client see the service
        // as lost.
        shadowOf(app).boundServiceConnections.forEach {
            it.onServiceDisconnected(ComponentName(app, AsrService::class.java))
        }
        assertEquals(says(R.string.asr_interrupted), strip(h))
        // The interruption leaves the text that was already typed as it is.
        assertEquals("Привет Машина привет", h.text)
    }

    @Test
    fun asksForTheMicThenOnceForNotificationsThenSaysNoModel() {
        val h = ImeHarness()
        // With no permission granted, the first tap starts PermissionActivity.
        h.tap("🎤")
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, ask.component?.className)
        // The activity is started from the input method service rather than from an activity, so
        // it needs a new task.
        assertTrue(ask.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(says(R.string.kb_mic_perm), strip(h))

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        h.tap("🎤")
        // Once the mic is granted, the next tap asks for notifications through the PERM_NOTIF
        // extra.
        assertEquals(PermissionActivity.PERM_NOTIF,
            shadowOf(app).nextStartedActivity.getStringExtra(PermissionActivity.EXTRA_PERM))
        assertEquals(says(R.string.kb_notif_perm), strip(h))

        h.tap("🎤")
        // The third tap starts nothing, although notifications were never granted, so they are
        // asked for once only; no model files exist, hence the no-model message.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(says(R.string.asr_no_model), strip(h))
    }
}

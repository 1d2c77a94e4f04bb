package com.solvadex.voiceboard.asr

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AsrServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val states = CopyOnWriteArrayList<String>()
    private val client = AsrClient(app, object : AsrClient.Callbacks {
        override fun onState(state: String) { states += state }
        override fun onResult(text: String, ms: Long) {}
        override fun onError(message: String) {}
    })

    private fun loaded() {
        states.clear()
        client.prepare(AsrSpec.RU.id, keepMs = 60_000)
        AsrFixtures.waitFor { states.lastOrNull() == AsrProtocol.STATE_READY }
        assertEquals(AsrProtocol.STATE_READY, states.last())
    }

    @Test
    fun modelIsKeptForKeepMsThenReleasedAndTheNotificationsUnloadReleasesIt() {
        AsrSpec.all.forEach { AsrFixtures.model(app, it) }
        val service = AsrFixtures.bindService()
        loaded()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        Thread.sleep(300)
        assertEquals(AsrProtocol.STATE_READY, states.last())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        assertEquals(AsrProtocol.STATE_IDLE, states.last())

        loaded()
        service.withIntent(Intent(app, AsrService::class.java).setAction(AsrService.ACTION_UNLOAD)).startCommand(0, 1)
        AsrFixtures.waitFor { states.last() == AsrProtocol.STATE_IDLE }
        assertEquals(AsrProtocol.STATE_IDLE, states.last())
        service.destroy()
    }
}

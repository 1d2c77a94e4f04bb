/*
 * Checks that TouchPointFilterStats records, dumps and logs nothing while the global Debug flag is
 * off, and that its cumulative log line reflects only what was recorded with it on.
 */
package com.vallezo.android.sdk.pen

import com.vallezo.android.sdk.utils.Debug
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TouchPointFilterStatsTest {

    /**
     * Debug is global, so it is switched off after each test to keep it from carrying into other
     * tests.
     */
    @After
    fun tearDown() = Debug.setDebug(false)

    @Test
    fun countsOnlyWhileDebugIsOn() {
        Debug.setDebug(true)
        // Clears the totals so that earlier records cannot change the expected counts.
        TouchPointFilterStats.reset()
        TouchPointFilterStats.record(TouchPointFilterStats.Algo.RDP, 200, 150)
        TouchPointFilterStats.record(TouchPointFilterStats.Algo.RDP, 0, 0)
        Debug.setDebug(false)
        TouchPointFilterStats.record(TouchPointFilterStats.Algo.RDP, 100, 10)
        TouchPointFilterStats.dump()
        assertEquals(0, ShadowLog.getLogsForTag("TouchPointFilterStats").size)
        Debug.setDebug(true)
        TouchPointFilterStats.logCumulative(TouchPointFilterStats.Algo.RDP)
        // The 0/0 record and the record made with Debug off are left out, so strokes=1, and (200 -
        // 150) / 200 gives 25.00%.
        assertEquals(
            "rdpCumulative strokes=1, original=200, filtered=150, overallRate=25.00%",
            ShadowLog.getLogsForTag("TouchPointFilterStats").single().msg
        )
    }
}

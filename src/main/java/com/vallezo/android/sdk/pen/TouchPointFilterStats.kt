/*
 * Tallies how many touch points each filtering algorithm keeps per stroke and logs the cumulative
 * share removed, doing nothing unless debug mode is on. Callers report each stroke through record,
 * which routes it to one of two per-algorithm counters that keep the running totals.
 */
package com.vallezo.android.sdk.pen

import com.vallezo.android.sdk.utils.Debug
import java.util.Locale

object TouchPointFilterStats {
    private const val TAG = "TouchPointFilterStats"

    /**
     * Each counter's methods synchronize on that counter, so concurrent record, reset and log
     * calls see the three totals change together.
     */
    private class AlgoStats(private val algo: Algo) {
        private var strokeCount = 0L
        private var originalTotal = 0L
        private var filteredTotal = 0L

        @Synchronized
        fun accumulate(original: Int, filtered: Int) {
            // Each call counts as one stroke, and the sums are widened to Long so they do not
            // overflow Int as strokes add up.
            strokeCount++
            originalTotal += original.toLong()
            filteredTotal += filtered.toLong()
        }

        @Synchronized
        fun reset() {
            strokeCount = 0
            originalTotal = 0
            filteredTotal = 0
        }

        @Synchronized
        fun logSummary() {
            // Percentage of points removed by the filter across all recorded strokes
            val rate = if (originalTotal > 0) {
                (originalTotal - filteredTotal) * 100f / originalTotal.toFloat()
            } else {
                // With nothing recorded the rate is reported as 0 rather than dividing by zero.
                0f
            }
            // For example, original=200 and filtered=150 give (50*100)/200 = 25.00%.
            Debug.d(
                TAG, String.format(
                    Locale.US,
                    "%sCumulative strokes=%d, original=%d, filtered=%d, overallRate=%.2f%%",
                    algo.logName, strokeCount, originalTotal, filteredTotal, rate
                )
            )
        }
    }

    enum class Algo(val logName: String) {
        RDP("rdp"),
        UNIFORM("uniform");
    }

    private val rdpStats = AlgoStats(Algo.RDP)
    private val uniformStats = AlgoStats(Algo.UNIFORM)

    private fun statsFor(algo: Algo): AlgoStats {
        // Any value other than UNIFORM goes to the RDP counter.
        return if (algo == Algo.UNIFORM) uniformStats else rdpStats
    }

    fun record(algo: Algo, originalCount: Int, filteredCount: Int) {
        // Strokes with no original points are ignored and never counted as strokes.
        if (!Debug.getDebug() || originalCount <= 0) {
            return
        }
        statsFor(algo).accumulate(originalCount, filteredCount)
    }

    fun logCumulative(algo: Algo) {
        if (!Debug.getDebug()) {
            return
        }
        statsFor(algo).logSummary()
    }

    fun reset() {
        if (!Debug.getDebug()) {
            return
        }
        rdpStats.reset()
        uniformStats.reset()
    }

    fun dump() {
        if (!Debug.getDebug()) {
            return
        }
        rdpStats.logSummary()
        uniformStats.logSummary()
    }
}

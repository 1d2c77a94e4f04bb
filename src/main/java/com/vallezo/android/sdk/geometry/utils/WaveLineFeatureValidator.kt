package com.vallezo.android.sdk.geometry.utils

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.RotatedRect

/**
 * Reads the half waves of a wave line.
 */
object WaveLineFeatureValidator {

    /**
     * Splits a wave, already turned so it runs along x about rect's centre, into its half waves:
     * runs of consecutive points that bulge the same way (above or below rect's centre line).
     * A point joins the other side's run only once it is past the line by more than a tenth of
     * rect's height (the chosen dead band), so jitter about the line does not split a run. Each
     * run after the first starts with the last point of the run before, so the runs' widths add up
     * to the stroke's span; none is empty.
     */
    fun groupByDirection(points: List<TouchPoint>, rect: RotatedRect): List<List<TouchPoint>> {
        val centreY = rect.center.y
        val deadBand = rect.height / 10f
        val groups = arrayListOf<MutableList<TouchPoint>>()
        var side = 0
        for (p in points) {
            val offset = p.y - centreY
            val pointSide = if (offset > deadBand) 1 else if (offset < -deadBand) -1 else side
            if (groups.isEmpty()) groups.add(arrayListOf())
            else if (pointSide != side && side != 0) groups.add(arrayListOf(groups.last().last()))
            if (pointSide != 0) side = pointSide
            groups.last().add(p)
        }
        return groups
    }
}

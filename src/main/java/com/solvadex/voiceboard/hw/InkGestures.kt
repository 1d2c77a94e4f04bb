/*
 * Decides which standalone gesture a finished stroke forms, using thresholds scaled by the
 * caller's unit. classify measures path length, bounding box and start-to-end chord, then tries
 * strike, vertical line, scribble and circle in that order. The first match is returned, so an
 * earlier test wins when several fit.
 */
package com.solvadex.voiceboard.hw

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Classifies a single ink stroke as one of the standalone gestures
 * (strike-through, vertical line, scribble, circle). Anything else is
 * reported as NONE.
 */
object InkGestures {

    /**
     * A stroke with fewer than four points, or a path shorter than 0.6 units, yields NONE before
     * any shape test.
     */
    fun classify(stroke: InkStroke, unit: Float): InkGesture {
        val n = stroke.points.size
        if (n < 4) return InkGesture.NONE
        val b = stroke.bounds
        val w = b.width(); val h = b.height()
        val len = stroke.length()
        if (len < unit * 0.6f) return InkGesture.NONE

        val chord = hypot((stroke.points.last().x - stroke.points.first().x).toDouble(),
            (stroke.points.last().y - stroke.points.first().y).toDouble()).toFloat()
        // Near 1 for a straight stroke and near 0 for a closed loop; a chord of 95 over a length
        // of 100 gives 0.95, which passes the 0.9 tests.
        val straight = if (len > 0f) chord / len else 0f

        // Strike-through: very long & near-straight & flat.
        if (straight > 0.9f && w > h * 3f && w > unit * 1.5f)
            return if (stroke.points.last().x < stroke.points.first().x)
                InkGesture.STRIKE_LEFT else InkGesture.STRIKE_RIGHT

        // Long near-straight vertical.
        if (straight > 0.9f && h > w * 3f && h > unit * 0.8f) return InkGesture.VLINE

        // Scribble: many direction reversals along the main axis, path much longer than the box.
        val reversals = reversals(stroke.points, horizontal = w >= h, unit * 0.08f)
        // The path must exceed three times the box's longer side, so one wide zigzag is not taken
        // for a scribble.
        if (reversals >= 5 && len > Math.max(w, h) * 3f) return InkGesture.SCRIBBLE

        // Circle: closed loop with net heading change ≈ 2*PI, roundish.
        val size = Math.max(w, h)
        // The ends must meet within 30% of the larger side, and the smaller side must exceed 35%
        // of it, so thin loops are rejected.
        if (chord < size * 0.3f && size > unit * 0.5f && Math.min(w, h) > size * 0.35f) {
            val turn = abs(totalTurn(stroke.points))
            if (turn > Math.PI * 1.5 && turn < Math.PI * 2.6) return InkGesture.CIRCLE
        }
        return InkGesture.NONE
    }

    /**
     * Sums moves along one axis until the total reaches minStep, which ignores jitter; each such
     * step whose sign differs from the previous one counts as one reversal.
     */
    private fun reversals(pts: List<InkPoint>, horizontal: Boolean, minStep: Float): Int {
        var r = 0; var dir = 0; var acc = 0f
        for (i in 1 until pts.size) {
            val d = if (horizontal) pts[i].x - pts[i - 1].x else pts[i].y - pts[i - 1].y
            acc += d
            if (abs(acc) < minStep) continue
            val s = if (acc > 0f) 1 else -1
            if (dir != 0 && s != dir) r++
            dir = s; acc = 0f
        }
        return r
    }

    /**
     * Sums signed heading changes, each wrapped into -PI..PI, skipping points under 2 pixels from
     * the last kept point; one full loop gives about 2*PI.
     */
    private fun totalTurn(pts: List<InkPoint>): Double {
        var total = 0.0; var prev: Double? = null
        var px = pts[0].x; var py = pts[0].y
        for (i in 1 until pts.size) {
            val dx = pts[i].x - px; val dy = pts[i].y - py
            if (hypot(dx.toDouble(), dy.toDouble()).toFloat() < 2f) continue
            val ang = atan2(dy.toDouble(), dx.toDouble())
            if (prev != null) {
                var d = ang - prev
                while (d > Math.PI) d -= 2 * Math.PI
                while (d < -Math.PI) d += 2 * Math.PI
                total += d
            }
            prev = ang; px = pts[i].x; py = pts[i].y
        }
        return total
    }
}

package com.vallezo.android.sdk.geometry.utils

import android.graphics.RectF
import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.AngleInfo
import com.vallezo.android.sdk.geometry.data.RotatedRect
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import com.vallezo.android.sdk.base.data.TouchPoint as BaseTouchPoint
import com.vallezo.android.sdk.base.lite.utils.GeometryUtils as BaseGeometryUtils

/**
 * Point and outline geometry for the shape extractors. Page coordinates with y growing downward,
 * angles in radians; a positive angle turns clockwise on screen. No function changes its
 * arguments; computed points are new, while the ones that pick points (farthestPointPair,
 * findAllSides, findAllAngles, findKneePoints, cleanClosePoints, toNoteTouchPoint of a note point)
 * hand back the caller's own instances.
 */
object GeometryUtils {

    /** Turning an axis by less than this (5°) still counts as horizontal or vertical. */
    private val AXIS_SNAP_SIN = sin(5 * PI / 180).toFloat()

    /** Resample spacing divides a path into this many steps (64 points, as the $1 recogniser does). */
    private const val RESAMPLE_STEPS = 63

    fun copy(points: List<TouchPoint>): List<TouchPoint> =
        points.map { TouchPoint(it.x, it.y, it.pressure, it.size, it.timestamp) }

    fun toNoteTouchPoint(p: BaseTouchPoint): TouchPoint = p as? TouchPoint ?: TouchPoint(p.x, p.y)

    fun distance(a: TouchPoint, b: TouchPoint): Float = hypot(b.x - a.x, b.y - a.y)

    fun distanceTo(a: TouchPoint, b: TouchPoint): Float = distance(a, b)

    fun averageDistance(center: TouchPoint, points: List<TouchPoint>): Float =
        points.map { distance(center, it) }.average().toFloat()

    /** The mean of the points. */
    fun gravityCenter(points: List<TouchPoint>): TouchPoint =
        TouchPoint(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())

    /** start moved by distance at angle: (0,0), 10, π/2 gives (0,10), straight down. */
    fun findPointByDistance(start: TouchPoint, distance: Float, angle: Float): TouchPoint =
        TouchPoint(start.x + distance * cos(angle), start.y + distance * sin(angle))

    fun degreeToRad(degree: Float): Float = (degree * PI / 180).toFloat()

    fun rotationTransform(p: TouchPoint, center: TouchPoint, angle: Float): TouchPoint =
        toNoteTouchPoint(BaseGeometryUtils.rotationTransform(p, center, angle))

    fun rotationTransform(points: List<TouchPoint>, center: TouchPoint, angle: Float): List<TouchPoint> =
        points.map { rotationTransform(it, center, angle) }

    /** Axis-aligned bounds of the points (an empty rect for none). */
    fun boundRect(points: List<TouchPoint>): RectF {
        if (points.isEmpty()) return RectF()
        return RectF(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
    }

    fun center(rect: RectF): TouchPoint = TouchPoint(rect.centerX(), rect.centerY())

    /**
     * The turn from first to second is clockwise on screen (y down): (0,0)→(10,0) then
     * (10,0)→(10,10) is. Straight on (a zero turn) is not.
     */
    fun isClockwise(first: TouchPointPair, second: TouchPointPair): Boolean {
        val cross = (first.p2.x - first.p1.x) * (second.p2.y - second.p1.y) -
            (first.p2.y - first.p1.y) * (second.p2.x - second.p1.x)
        return cross > 0f
    }

    /** The longer pair; the first on a tie. */
    fun longer(first: TouchPointPair, second: TouchPointPair): TouchPointPair =
        if (second.length() > first.length()) second else first

    /**
     * The two points farthest apart, as the outline's own instances, the earlier one as p1 so the
     * drawing direction is kept. Of equal distances the first found wins.
     */
    fun farthestPointPair(points: List<TouchPoint>): TouchPointPair {
        var best = TouchPointPair(points.first(), points.first())
        var bestDistance = -1f
        for (i in points.indices) {
            for (j in i + 1 until points.size) {
                val d = distance(points[i], points[j])
                if (d > bestDistance) {
                    bestDistance = d
                    best = TouchPointPair(points[i], points[j])
                }
            }
        }
        return best
    }

    /** The line's direction is within 5° of the x axis, either way. */
    fun isHorizontal(line: TouchPointPair): Boolean = abs(sin(line.direction())) <= AXIS_SNAP_SIN

    /** The line's direction is within 5° of the y axis, either way. */
    fun isVertical(line: TouchPointPair): Boolean = abs(cos(line.direction())) <= AXIS_SNAP_SIN

    /** The edges (p[i], p[i+1]) of the closed polygon, the last one back to p[0]; the points are reused. */
    fun findAllSides(points: List<TouchPoint>): List<TouchPointPair> =
        points.indices.map { TouchPointPair(points[it], points[(it + 1) % points.size]) }

    /** One corner per vertex of the closed polygon; none for fewer than three points. */
    fun findAllAngles(points: List<TouchPoint>): List<AngleInfo> {
        if (points.size < 3) return emptyList()
        val n = points.size
        return points.indices.map { AngleInfo(points[(it + n - 1) % n], points[it], points[(it + 1) % n]) }
    }

    /**
     * The same box with its rotation folded into [-π/4, π/4] by whole quarter turns, the sides
     * swapped for each odd one, so a rectangle leans as little as it can: 50 × 100 at -60° becomes
     * 100 × 50 at 30°.
     */
    fun correctDirection(rect: RotatedRect): RotatedRect {
        val quarter = (PI / 2).toFloat()
        val turns = (rect.rotationInRad / quarter).roundToInt()
        val rotation = rect.rotationInRad - turns * quarter
        return if (turns % 2 == 0) rect.copy(rotationInRad = rotation)
        else rect.copy(width = rect.height, height = rect.width, rotationInRad = rotation)
    }

    /**
     * The corners ("knees") of a stroke, by Ramer-Douglas-Peucker: a point is kept when it strays
     * more than filterRadius from the chord of the part it lies in. Chosen defaults: the 10 px
     * radius the polyline uses, and withEnds true, which leads and closes the list with the
     * stroke's own first and last points (so it is never empty); false gives the knees between
     * them only.
     */
    fun findKneePoints(
        points: List<TouchPoint>,
        filterRadius: Float = 10f,
        withEnds: Boolean = true,
    ): List<TouchPoint> {
        if (points.size < 2) return if (withEnds) points.toList() else emptyList()
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true
        markKnees(points, 0, points.size - 1, filterRadius, keep)
        val knees = points.filterIndexed { i, _ -> keep[i] }
        return if (withEnds) knees else knees.subList(1, knees.size - 1)
    }

    private fun markKnees(points: List<TouchPoint>, from: Int, to: Int, radius: Float, keep: BooleanArray) {
        if (to - from < 2) return
        var knee = -1
        var farthest = radius
        for (i in from + 1 until to) {
            val d = segmentDistance(points[i], points[from], points[to])
            if (d > farthest) {
                farthest = d
                knee = i
            }
        }
        if (knee < 0) return
        keep[knee] = true
        markKnees(points, from, knee, radius, keep)
        markKnees(points, knee, to, radius, keep)
    }

    /** Distance from p to the segment a–b (to a itself when a and b meet, as on a closed stroke). */
    private fun segmentDistance(p: TouchPoint, a: TouchPoint, b: TouchPoint): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared == 0f) return distance(p, a)
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }

    /**
     * The spacing that cuts the path into 63 equal steps, i.e. 64 points as the $1 recogniser
     * resamples: a path 315 px long gives 5.
     */
    fun getResampleSpacing(points: List<TouchPoint>): Float =
        points.zipWithNext { a, b -> distance(a, b) }.sum() / RESAMPLE_STEPS

    /**
     * Drops each point closer than spacing to the last one kept. The first and the last point
     * always stay; a kept point too close to the last one gives way to it.
     */
    fun cleanClosePoints(points: List<TouchPoint>, spacing: Float): List<TouchPoint> {
        if (points.size < 2) return points.toList()
        val kept = arrayListOf(points.first())
        for (i in 1 until points.size - 1) {
            if (distance(kept.last(), points[i]) >= spacing) kept.add(points[i])
        }
        val last = points.last()
        while (kept.size > 1 && distance(kept.last(), last) < spacing) kept.removeAt(kept.size - 1)
        kept.add(last)
        return kept
    }
}

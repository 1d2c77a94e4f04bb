package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.note.TouchPoint
import kotlin.math.max
import kotlin.math.min

/**
 * One corner of a closed polygon: the vertex center between its previous and next neighbours.
 */
class AngleInfo(previous: TouchPoint, val center: TouchPoint, next: TouchPoint) {

    private val previousSide = TouchPointPair(center, previous)
    private val nextSide = TouchPointPair(center, next)

    fun shortSideLength(): Float = min(previousSide.length(), nextSide.length())

    fun longSideLength(): Float = max(previousSide.length(), nextSide.length())

    /**
     * How much the two sides at the corner differ, relative to the longer: 90 and 100 give 0.1;
     * 0 for equal sides, so the apex of an isosceles triangle has the least.
     */
    fun sideLengthDifferRate(): Float = (longSideLength() - shortSideLength()) / longSideLength()

    /** Direction from the vertex toward the previous vertex. */
    fun previousDirection(): Float = previousSide.direction()

    /** Direction from the vertex toward the next vertex. */
    fun nextDirection(): Float = nextSide.direction()
}

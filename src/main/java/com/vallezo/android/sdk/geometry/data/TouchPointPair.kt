package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.note.TouchPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The segment from p1 to p2, and the infinite line through them. The pair keeps the two points
 * themselves, so moving one moves the line.
 *
 * Page coordinates, y down. The normal n = (-(p2.y - p1.y), p2.x - p1.x) / length points to the
 * right of p1→p2 as seen on screen: for (0,0)→(10,0) it is (0,1), downward. Signed distances are
 * positive on that side, and findPointByDistance offsets along n, so offsetting by
 * signedDistance(p) lands on p's side.
 */
class TouchPointPair(val p1: TouchPoint, val p2: TouchPoint) {

    private val dx get() = p2.x - p1.x
    private val dy get() = p2.y - p1.y

    fun length(): Float = hypot(dx, dy)

    /** Direction of p1→p2 in radians, in (-π, π]. */
    fun direction(): Float = atan2(dy, dx)

    /** Direction of p2→p1 in radians, in (-π, π]. */
    fun reversedDirection(): Float = atan2(-dy, -dx)

    /**
     * Direction perpendicular to the line, toward the side p lies on: direction() + π/2 for a
     * positive signedDistance(p), else direction() - π/2. For (0,0)→(0,10) and p (5,3) it is 0.
     */
    fun directionTo(p: TouchPoint): Float {
        val turn = if (signedDistance(p) >= 0f) PI / 2 else -PI / 2
        return normalize(direction() + turn.toFloat())
    }

    fun center(): TouchPoint = TouchPoint((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)

    /** Signed distance from p to the line: for (0,0)→(10,0), (3,4) gives 4 and (3,-4) gives -4. */
    fun signedDistance(p: TouchPoint): Float = (dx * (p.y - p1.y) - dy * (p.x - p1.x)) / length()

    fun distance(p: TouchPoint): Float = abs(signedDistance(p))

    /** The point of points farthest from the line, either side; of equal ones the first. */
    fun farthestPoint(points: List<TouchPoint>): TouchPoint = points.maxBy { distance(it) }

    /** base moved by d along the normal; a negative d moves it to the other side. */
    fun findPointByDistance(d: Float, base: TouchPoint): TouchPoint {
        val len = length()
        return TouchPoint(base.x - dy / len * d, base.y + dx / len * d)
    }

    /**
     * Where this line and other's cross. Parallel lines have no crossing; the midpoint of the two
     * pairs' centres is returned then, which lies on both lines when they coincide.
     */
    fun findCrossPoint(other: TouchPointPair): TouchPoint {
        val denominator = dx * other.dy - dy * other.dx
        if (denominator == 0f) return TouchPointPair(center(), other.center()).center()
        val t = ((other.p1.x - p1.x) * other.dy - (other.p1.y - p1.y) * other.dx) / denominator
        return TouchPoint(p1.x + t * dx, p1.y + t * dy)
    }

    /** Foot of the perpendicular from p: (0,0)→(10,0) and (2,3) give (2,0). */
    fun findCrossPoint(p: TouchPoint): TouchPoint {
        val t = ((p.x - p1.x) * dx + (p.y - p1.y) * dy) / (dx * dx + dy * dy)
        return TouchPoint(p1.x + t * dx, p1.y + t * dy)
    }

    /** The perpendicular bisector: from the midpoint, one length along the normal. */
    val centralVerticalLine: TouchPointPair
        get() = getVerticalLine(center())

    /** The line through p perpendicular to this one: from p, one length along the normal. */
    fun getVerticalLine(p: TouchPoint): TouchPointPair = TouchPointPair(p, TouchPoint(p.x - dy, p.y + dx))

    /** a and b lie strictly on the same side of the line. */
    fun isSameSide(a: TouchPoint, b: TouchPoint): Boolean = signedDistance(a) * signedDistance(b) > 0f

    /** p is one of the two end points, or stands at the same place as one. */
    fun containsEndPoint(p: TouchPoint): Boolean =
        (p.x == p1.x && p.y == p1.y) || (p.x == p2.x && p.y == p2.y)

    private fun normalize(angle: Float): Float = atan2(sin(angle), cos(angle))
}

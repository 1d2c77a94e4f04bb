package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.note.TouchPoint

/**
 * The arguments that draw one shape, in page coordinates (y grows downward, angles in radians).
 * Each extractor fills only the fields its shape needs; the rest keep these defaults.
 */
class GeometryArgs {
    /** The shape's defining vertices or control points. */
    var points: List<TouchPoint> = emptyList()

    /** Helper points, usually the vertices followed or led by the centre. */
    var extras: List<TouchPoint> = emptyList()

    /** Centre of the shape's own, unrotated box. */
    var cx = 0f
    var cy = 0f

    var r = 0f
    var rx = 0f
    var ry = 0f

    /** Size in the shape's own, unrotated frame (a parabola's height is signed). */
    var width = 0f
    var height = 0f

    var left = 0f
    var top = 0f
    var right = 0f
    var bottom = 0f

    /** Origin of a shape drawn from its start point. */
    var x = 0f
    var y = 0f

    /** The shape is drawn turned by rotation about (rotateX, rotateY). */
    var rotation = 0f
    var rotateX = 0f
    var rotateY = 0f

    /** The shape is mirrored by (sx, sy) about (scaleX, scaleY); -1 flips an axis. */
    var scaleX = 0f
    var scaleY = 0f
    var sx = 1f
    var sy = 1f

    /** Arc angles: a positive sweep turns clockwise on screen. */
    var startAngle = 0f
    var endAngle = 0f
    var sweepAngle = 0f

    /** Wave period and amplitude. */
    var cycle = 0f
    var peak = 0f

    /**
     * Sets left, top, right and bottom to the box of size width × height centred on (cx, cy), in
     * the shape's own frame: rotation and mirroring are applied on drawing, not here.
     * A 20 × 10 box about (50, 40) gives 40, 35, 60, 45.
     */
    fun updateCorners() {
        left = cx - width / 2f
        top = cy - height / 2f
        right = cx + width / 2f
        bottom = cy + height / 2f
    }
}

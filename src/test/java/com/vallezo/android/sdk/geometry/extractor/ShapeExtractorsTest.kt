package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.RotatedRect
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Args of shapes drawn from known points, one test a family, against the extractors' examples. */
class ShapeExtractorsTest {

    private fun pt(x: Float, y: Float) = TouchPoint(x, y)

    private fun pt(x: Double, y: Double) = TouchPoint(x.toFloat(), y.toFloat())

    private fun assertPoint(x: Float, y: Float, p: TouchPoint, delta: Float = 0.01f) {
        assertEquals("x of $p", x, p.x, delta)
        assertEquals("y of $p", y, p.y, delta)
    }

    /** Points along the straight path through the given corners, every step px. */
    private fun path(vararg corners: TouchPoint, step: Float = 5f): List<TouchPoint> =
        corners.toList().zipWithNext().flatMap { (a, b) ->
            val n = (sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)) / step).toInt()
            (0 until n).map { pt(a.x + (b.x - a.x) * it / n, a.y + (b.y - a.y) * it / n) }
        } + corners.last()

    @Test
    fun circleAndEllipse() {
        val circle = CircleArgsExtractor.extractArgs((0 until 36).map { pt(50 + 10 * cos(it * PI / 18), 40 + 10 * sin(it * PI / 18)) })
        assertEquals(10f, circle.r, 1e-3f)
        assertPoint(40f, 30f, pt(circle.left, circle.top))
        assertPoint(60f, 50f, pt(circle.right, circle.bottom))

        // 30 × 10 radii turned by 30° about (50,40); the outline starts at the +x end of the long axis.
        val tilt = PI / 6
        val ellipse = EllipseArgsExtractor.extractArgs((0 until 36).map {
            val t = it * PI / 18
            val x = 30 * cos(t)
            val y = 10 * sin(t)
            pt(50 + x * cos(tilt) - y * sin(tilt), 40 + x * sin(tilt) + y * cos(tilt))
        })
        assertPoint(50f, 40f, pt(ellipse.cx, ellipse.cy))
        assertEquals(30f, ellipse.rx, 1e-3f)
        assertEquals(10f, ellipse.ry, 1e-3f)
        assertEquals(60f, ellipse.width, 1e-3f)
        assertEquals(20f, ellipse.height, 1e-3f)
        assertEquals(0f, sin(ellipse.rotation - tilt.toFloat()), 1e-4f)
    }

    @Test
    fun lineFamily() {
        // 1.7° off horizontal: p1 is snapped to p2's height.
        val line = LineArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(40f, 1f), pt(100f, 3f)))
        assertPoint(0f, 3f, line.points[0])
        assertEquals(0f, line.rotation, 0f)
        assertEquals(100f, line.width, 1e-3f)
        val slanted = LineArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(30f, 40f)))
        assertEquals(50f, slanted.width, 1e-3f)
        assertEquals(0.9273f, slanted.rotation, 1e-4f)

        val biLine = BiLineArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(100f, 0f), pt(10f, 20f), pt(90f, 20f)))
        listOf(0f to 0f, 100f to 0f, 0f to 20f, 100f to 20f).forEachIndexed { i, (x, y) -> assertPoint(x, y, biLine.points[i]) }

        val dash = DashLineArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(5f, 1f), pt(60f, 80f)))
        assertPoint(60f, 80f, dash.points[1])
    }

    @Test
    fun triangles() {
        // The corner at (0,0) is 87.1°: the last point turns about it to make it right.
        val triangle = TriangleArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(100f, 0f), pt(3f, 60f)))
        assertPoint(100f, 0f, triangle.points[0])
        assertPoint(0f, 0f, triangle.points[1])
        assertPoint(0f, sqrt(3609f), triangle.points[2])
        // The angle's own example: (0,-10), (0,0), (10,1) become (0,-10), (0,0), (10.05,0).
        assertPoint(sqrt(101f), 0f, AngleArgsExtractor.extractArgs(listOf(pt(0f, -10f), pt(0f, 0f), pt(10f, 1f))).points[2])

        // Legs of 90 and 110 at the apex (50,0) give legs of 100 at 30° and 150°.
        val apex = pt(50f, 0f)
        val isosceles = IsoscelesTriangleArgsExtractor.extractArgs(listOf(
            apex, pt(50 + 90 * cos(5 * PI / 6), 90 * sin(5 * PI / 6)), pt(50 + 110 * cos(PI / 6), 110 * sin(PI / 6)),
        ))
        assertPoint(50f, 0f, isosceles.points[0])
        assertPoint(50 + 50 * sqrt(3f), 50f, isosceles.points[1])
        assertPoint(50 - 50 * sqrt(3f), 50f, isosceles.points[2])
        assertEquals(100 * sqrt(3f), isosceles.width, 1e-3f)
        assertEquals(50f, isosceles.height, 1e-3f)

        // b at (0,0) between the legs; a is rebuilt on the perpendicular to b–c.
        val right = RightTriangleArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(80f, 0f), pt(2f, 60f)))
        assertPoint(0f, 4800f / 78f, right.points[0])
        assertEquals(80f, right.rx, 1e-3f)
        assertEquals(4800f / 78f, right.ry, 1e-3f)
        assertEquals(-1f, right.sy, 0f)
        assertEquals(1f, right.sx, 0f)

        val regular = RegularTriangleArgsExtractor.extractArgs(listOf(pt(50f, 0f), pt(100f, 50 * sqrt(3f)), pt(0f, 50 * sqrt(3f))))
        assertPoint(100f, 50 * sqrt(3f), regular.points[1], 1e-3f)
        assertEquals(100f, regular.width, 1e-3f)
    }

    @Test
    fun quadrilaterals() {
        // d(0,0) c(10,0) a(2,3): b is set to (8,3); the short side lies below, so sy is -1.
        val isoTrapezoid = IsoscelesTrapezoidArgsExtractor.extractArgs(listOf(pt(2f, 3f), pt(7f, 3.5f), pt(10f, 0f), pt(0f, 0f)))
        assertPoint(8f, 3f, isoTrapezoid.points[1])
        assertEquals(-1f, isoTrapezoid.sy, 0f)
        assertEquals(3f, isoTrapezoid.height, 1e-4f)

        // a(0,10) b(0,0) c(30,0) give (10,0), (10,10) and diagonals of 14.14.
        val rhombus = RhombusArgsExtractor.extractArgs(listOf(pt(0f, 10f), pt(0f, 0f), pt(30f, 0f)))
        assertPoint(10f, 0f, rhombus.points[2])
        assertPoint(10f, 10f, rhombus.points[3])
        assertEquals(14.142f, rhombus.width, 1e-3f)
        assertEquals(14.142f, rhombus.height, 1e-3f)

        // 100 × 50 at 30°: bounds of 111.6 × 93.3 on the page, 100 × 50 once unrotated.
        val corners = RotatedRect(pt(200f, 150f), 100f, 50f, (PI / 6).toFloat()).realPoints
        val rectangle = RectangleArgsExtractor.extractArgs(corners + path(corners[0], corners[1], corners[2]))
        assertEquals(100f, rectangle.width, 1e-3f)
        assertEquals(50f, rectangle.height, 1e-3f)
        assertEquals((PI / 6).toFloat(), rectangle.rotation, 1e-4f)
        assertPoint(150f, 125f, pt(rectangle.left, rectangle.top), 1e-3f)

        // Edges of 100 and 105 are taken as a rhombus; 100 and 150 are not.
        val rhombic = ParallelogramArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(100f, 0f), pt(100f, 105f)))
        assertPoint(0f, 100f, rhombic.points[3])
        val parallelogram = ParallelogramArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(100f, 0f), pt(150f, 150f)))
        assertPoint(50f, 150f, parallelogram.points[3])
        // Counter-clockwise input is listed clockwise: a, d, c, b.
        assertPoint(150f, 150f, ParallelogramArgsExtractor.extractArgs(listOf(pt(100f, 0f), pt(0f, 0f), pt(50f, 150f))).points[1])

        // c only picks the side: the square lies above a–b.
        val square = SquareArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(100f, 0f), pt(50f, -40f)))
        assertPoint(100f, -100f, square.points[2])
        assertPoint(50f, -50f, pt(square.cx, square.cy))

        val rightTrapezoid = RightTrapezoidArgsExtractor.extractArgs(listOf(pt(0f, 0f), pt(60f, 5f), pt(100f, 95f), pt(0f, 100f)))
        assertPoint(sqrt(3625f), 0f, rightTrapezoid.points[1])
        assertPoint(sqrt(10025f), 100f, rightTrapezoid.points[2])
        assertPoint(sqrt(10025f) / 2, 50f, pt(rightTrapezoid.cx, rightTrapezoid.cy))

        val trapezoid = TrapezoidArgsExtractor.extractArgs(listOf(pt(20f, 0f), pt(80f, 5f), pt(100f, 100f), pt(0f, 100f)))
        assertPoint(100 - 2000f / 95, 0f, trapezoid.points[1], 1e-3f)
        assertEquals(100f, trapezoid.height, 1e-3f)
    }

    @Test
    fun regularPolygonsAndStar() {
        val hexagon = HexagonArgsExtractor.extractArgs((0 until 6).map { pt(100 + 50 * cos(it * PI / 3), 100 + 50 * sin(it * PI / 3)) })
        assertEquals(50f, hexagon.r, 1e-3f)
        assertEquals(0f, hexagon.startAngle, 1e-5f)
        assertPoint(125f, 100 + 25 * sqrt(3f), hexagon.points[1])
        val pentagon = PentagonArgsExtractor.extractArgs((0 until 5).map { pt(50 * cos(it * 0.4 * PI - PI / 2), 50 * sin(it * 0.4 * PI - PI / 2)) })
        assertPoint(50 * cos(0.1 * PI).toFloat(), -50 * sin(0.1 * PI).toFloat(), pentagon.points[1])

        // A 200 × 100 box gives a radius of 75; a stroke starting at the top needs no rotation.
        val star = PentagramArgsExtractor.extractArgs(listOf(pt(100f, 0f), pt(200f, 50f), pt(100f, 100f), pt(0f, 50f)))
        assertEquals(75f, star.r, 1e-4f)
        assertEquals(0f, star.rotation, 1e-5f)
        assertPoint(100f, -25f, star.points[1])
        assertPoint(100 - 45 * cos(0.3 * PI).toFloat(), 50 - 45 * sin(0.3 * PI).toFloat(), star.points[0])
        assertEquals(150f, star.width, 1e-4f)
    }

    @Test
    fun arcSweepsClockwiseOrBack() {
        // Three quarters of a circle of radius 10 about (0,0), drawn clockwise from (-10,0) to (0,10).
        val outline = (0..18).map { pt(10 * cos(PI + it * PI / 12), 10 * sin(PI + it * PI / 12)) }
        val arc = ArcArgsExtractor.extractArgs(outline)
        assertPoint(0f, 0f, pt(arc.cx, arc.cy), 1e-3f)
        assertEquals(10f, arc.r, 1e-3f)
        assertEquals((1.5 * PI).toFloat(), arc.sweepAngle, 1e-3f)
        // Drawn the other way round it sweeps back.
        assertEquals((-1.5 * PI).toFloat(), ArcArgsExtractor.extractArgs(outline.reversed()).sweepAngle, 1e-3f)
    }

    @Test
    fun curveAndWave() {
        // A stroke along the quadratic curve with control (5,10) gives that control back.
        val curve = CurveArgsExtractor.extractArgs((0..10).map { pt(it.toFloat(), 20 * it / 10f * (1 - it / 10f)) })
        assertPoint(5f, 10f, curve.points[1])

        // Two periods of 100 with amplitude 20, drawn right to left.
        val wave = WaveLineArgsExtractor.extractArgs((80 downTo 0).map { pt(it * 2.5, 50 + 20 * sin(it * 2.5 * PI / 50)) })
        assertEquals(100f, wave.cycle, 0.01f)
        assertEquals(20f, wave.peak, 0.01f)
        assertEquals(200f, wave.width, 0.01f)
        assertPoint(200f, 50f, wave.points[0])
        assertPoint(0f, 50f, wave.points[1])
        assertEquals(PI.toFloat(), wave.rotation, 1e-4f)
    }

    @Test
    fun polygonAndPolyline() {
        val square = PolygonArgsExtractor.extractArgs(path(pt(0f, 0f), pt(100f, 0f), pt(100f, 100f), pt(0f, 100f), pt(0f, 0f)))
        assertEquals(listOf(0f to 0f, 100f to 0f, 100f to 100f, 0f to 100f), square.points.map { it.x to it.y })
        // A tap's only knee is its start, dropped as such: the start alone is left.
        assertEquals(listOf(5f to 5f), PolygonArgsExtractor.extractArgs(listOf(pt(5f, 5f))).points.map { it.x to it.y })

        // The 3 px wiggle is no knee; the knee at (500,12) lies closer to the one before than the
        // spacing (1012 px / 63, about 16) and goes.
        val polyline = PolylineArgsExtractor.extractArgs(
            path(pt(0f, 0f), pt(250f, 0f), pt(253f, 3f), pt(500f, 0f), pt(500f, 12f), pt(0f, 12f), step = 1f),
        )
        assertEquals(listOf(0f to 0f, 500f to 0f, 0f to 12f), polyline.points.map { it.x to it.y })
    }
}

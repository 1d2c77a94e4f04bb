// Stand-in for ML Kit's Ink, RecognitionContext and WritingArea (ML Kit digital ink is not served
// by any reachable registry). Rule: plain holders of the strokes' points (x, y) and of the text
// before the cursor; the points' times and the writing area are taken and not kept, as the
// stand-in recognizer does not use them.
package com.google.mlkit.vision.digitalink.recognition

class Ink private constructor(val strokes: List<Stroke>) {

    class Point private constructor(val x: Float, val y: Float) {
        companion object {
            @JvmStatic
            @Suppress("UNUSED_PARAMETER")
            fun create(x: Float, y: Float, t: Long) = Point(x, y)
        }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(p: Point): Builder = apply { points.add(p) }
            fun build() = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(s: Stroke): Builder = apply { strokes.add(s) }
        fun build() = Ink(strokes.toList())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

@Suppress("UNUSED_PARAMETER")
class WritingArea(width: Float, height: Float)

class RecognitionContext private constructor(val preContext: String) {

    class Builder {
        private var preContext = ""
        fun setPreContext(s: String): Builder = apply { preContext = s }
        @Suppress("UNUSED_PARAMETER")
        fun setWritingArea(a: WritingArea): Builder = this
        fun build() = RecognitionContext(preContext)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

// Stand-in for ML Kit's Ink, RecognitionContext and WritingArea (ML Kit digital ink is not served
// by any reachable registry). Rule: plain holders of the strokes' points (x, y, time in ms)
// and of the text before the cursor and the writing area's size.
package com.google.mlkit.vision.digitalink.recognition

class Ink private constructor(val strokes: List<Stroke>) {

    class Point private constructor(val x: Float, val y: Float, val timestamp: Long) {
        companion object {
            @JvmStatic
            fun create(x: Float, y: Float, t: Long) = Point(x, y, t)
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

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor(val preContext: String, val writingArea: WritingArea?) {

    class Builder {
        private var preContext = ""
        private var area: WritingArea? = null
        fun setPreContext(s: String): Builder = apply { preContext = s }
        fun setWritingArea(a: WritingArea): Builder = apply { area = a }
        fun build() = RecognitionContext(preContext, area)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

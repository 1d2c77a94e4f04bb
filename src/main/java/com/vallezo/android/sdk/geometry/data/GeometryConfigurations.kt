package com.vallezo.android.sdk.geometry.data

/**
 * Tolerances of the shape fitting.
 */
object GeometryConfigurations {

    /**
     * Two parallelogram edges whose lengths differ by a ratio under this are taken as a rhombus
     * drawn unevenly: 100 and 105 (1.05) are, 100 and 120 (1.2) are not. Chosen value: 1.1, ten
     * per cent.
     */
    val rhombusEdgeLenRatioMistakeThreshold = 1.1f

    /**
     * A polygon knee closer than this (px) to the stroke's start or end repeats that point and is
     * dropped. Chosen value: 10, the knee filter radius the polyline uses.
     */
    val polygonKneePointMinSpacing = 10f

    /** Least spacing (px) a path is thinned by: a computed 3 is raised to 5. */
    val pathResampleMinSpacing = 5f
}

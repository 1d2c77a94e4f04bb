/*
 * Keeps only the first three outline points as the points; a shorter outline throws
 * IndexOutOfBoundsException.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs

object CustomTestTriplePointsShapeArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        return GeometryArgs().also {
            it.points = listOf(outline[0], outline[1], outline[2])
        }
    }
}

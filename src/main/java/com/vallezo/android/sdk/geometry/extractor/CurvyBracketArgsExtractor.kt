/*
 * Passes the caller's outline list itself, not a copy, as the bracket's points, with no fitting.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs

object CurvyBracketArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        return GeometryArgs().also {
            it.points = outline
        }
    }
}

/*
 * Passes the outline through unchanged as the points of a new GeometryArgs and sets no other
 * field.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs

object SquareBracketArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {

        return GeometryArgs().apply {
            points = outline
        }
    }
}

/*
 * Reduces an arrow outline to its first two points, start then end, and stores the same list as
 * both points and extras.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs

object ArrowArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        // An outline of fewer than two points throws IndexOutOfBoundsException.
        val sp = outline[0]
        val ep = outline[1]
        val list = listOf(sp, ep)
        return GeometryArgs().also {
            it.points = list
            it.extras = list
        }
    }

}

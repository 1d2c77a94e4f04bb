/*
 * Does no fitting for a curvy arrow: every outline point is passed through GeometryUtils.copy into
 * the points list.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils

object CurvyArrowArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        return GeometryArgs().also {
            it.points = GeometryUtils.copy(outline)
        }
    }

}

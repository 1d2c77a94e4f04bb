/*
 * Fits a three-point curve to a stroke from its two ends and the point that farthestPoint picks
 * against the chord between them.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.BezierUtils

object CurveArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val sp = outline.first()
        val ep = outline.last()
        val pp = TouchPointPair(sp, ep)
        val farthestPoint = pp.farthestPoint(outline)
        // The picked point lies on the curve; BezierUtils turns it into the control point that
        // makes this happen.
        val pCtrl = BezierUtils.getControlPointByAnyPoint(sp, ep, farthestPoint)
        val list = listOf(sp, pCtrl, ep)
        return GeometryArgs().also {
            it.points = list
        }
    }

}

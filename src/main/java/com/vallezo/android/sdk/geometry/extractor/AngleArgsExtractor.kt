/*
 * Turns an angle outline into geometry arguments: the points go through
 * RightAngleUtils.correctRightAngleIf, and GeometryUtils.copy is applied to the result for both
 * points and extras.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.geometry.utils.RightAngleUtils

object AngleArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        // toMutableList makes a new list, so the caller's list is never handed to the correction.
        val touchPointList = RightAngleUtils.correctRightAngleIf(outline.toMutableList())
        return GeometryArgs().also {
            it.points = GeometryUtils.copy(touchPointList)
            it.extras = GeometryUtils.copy(touchPointList)
        }
    }

}

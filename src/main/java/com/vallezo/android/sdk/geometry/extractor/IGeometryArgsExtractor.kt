package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.data.GeometryArgs

/**
 * Turns the outline of a recognised shape (its key points, or the raw stroke for free forms) into
 * the arguments that draw it.
 */
interface IGeometryArgsExtractor {
    fun extractArgs(outline: List<TouchPoint>): GeometryArgs
}

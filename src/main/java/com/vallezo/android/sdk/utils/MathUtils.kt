/*
 * Clamps a float into [min, max]; coerceIn throws when min exceeds max.
 */
package com.vallezo.android.sdk.utils

object MathUtils {
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}

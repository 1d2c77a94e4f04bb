/*
 * Small numeric helpers reached by name as MathUtilsKt, or through with(MathUtilsKt) { … } for the
 * member extension atLeast.
 */
package com.vallezo.android.sdk.utils

object MathUtilsKt {

    /**
     * -1 for a negative value and +1 otherwise; zero gives +1, so a factor never collapses a
     * length to nothing.
     */
    fun signFactor(value: Float): Float = if (value < 0f) -1f else 1f

    /** Arithmetic mean: 90 and 110 give 100. */
    fun average(vararg values: Float): Double = values.average()

    /** Raises the value to min when it is lower: -200 with a floor of 4000 gives 4000. */
    fun Float.atLeast(min: Float): Float = coerceAtLeast(min)
}

/*
 * Top-level numeric helpers of the utils package. They live here, not in MathUtils.kt, because a
 * file facade named MathUtilsKt would clash with the MathUtilsKt object.
 */
package com.vallezo.android.sdk.utils

/** Arithmetic mean: 100 and 50 give 75. */
fun average(vararg values: Float): Double = values.average()

/** Raises the value to min when it is lower: 3 with a floor of 5 gives 5. */
fun Float.atLeast(min: Float): Float = coerceAtLeast(min)

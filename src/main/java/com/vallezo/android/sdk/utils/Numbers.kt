/*
 * Top-level numeric helpers of the utils package.
 */
package com.vallezo.android.sdk.utils

/**
 * -1 for a negative value and +1 otherwise; zero gives +1, so a factor never collapses a
 * length to nothing.
 */
fun signFactor(value: Float): Float = if (value < 0f) -1f else 1f

/** Arithmetic mean: 100 and 50 give 75. */
fun average(vararg values: Float): Double = values.average()

/** Raises the value to min when it is lower: 3 with a floor of 5 gives 5. */
fun Float.atLeast(min: Float): Float = coerceAtLeast(min)

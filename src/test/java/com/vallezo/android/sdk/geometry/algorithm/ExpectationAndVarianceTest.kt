/*
 * Checks ExpectationAndVariance over string lengths 1, 3 and 7: the mean, the population variance,
 * the standard deviation, and an empty list.
 */
package com.vallezo.android.sdk.geometry.algorithm

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpectationAndVarianceTest {

    @Test
    fun meanVarianceAndStandardDeviation() {
        val lengths = listOf("a", "abc", "abcdefg")
        val len: (String) -> Float = { it.length.toFloat() }
        // Values 1, 3, 7: mean 11/3, variance (by n) 56/9.
        assertEquals(11f / 3f, ExpectationAndVariance.getExpectation(lengths, len), 1e-5f)
        assertEquals(56f / 9f, ExpectationAndVariance.getVariance(lengths, len), 1e-5f)
        // The square root of 56/9, about 6.2222, is 2.494438.
        assertEquals(2.494438f, ExpectationAndVariance.getStandardDeviation(lengths, len), 1e-5f)
        // An empty list gives 0 rather than NaN.
        assertEquals(0f, ExpectationAndVariance.getStandardDeviation(emptyList<String>(), len), 0f)
    }
}

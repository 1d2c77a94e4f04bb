/*
 * Computes the mean, population variance and standard deviation of a float taken from each list
 * item, and returns 0 for an empty list.
 */
package com.vallezo.android.sdk.geometry.algorithm

import kotlin.math.sqrt

/**
 * calculate expectation and variance
 */
object ExpectationAndVariance {

    fun <T> getExpectation(
        dataSource: List<T>,
        expression: (T) -> Float
    ): Float {
        return if (dataSource.isEmpty()) 0f else dataSource.map(expression).average().toFloat()
    }

    fun <T> getVariance(
        dataSource: List<T>,
        expression: (T) -> Float
    ): Float {
        if (dataSource.isEmpty()) {
            return 0.0f
        }
        val expectation = getExpectation(dataSource, expression)
        // Divides by n, not n-1: values 1 and 3 have mean 2 and variance (1+1)/2 = 1.
        return dataSource.map {
            expression(it).let { x -> (x - expectation) * (x - expectation) }
        }.average().toFloat()
    }

    fun <T> getStandardDeviation(dataSource: List<T>, expression: (T) -> Float): Float {
        val variance = getVariance(dataSource, expression)
        return sqrt(variance)
    }
}

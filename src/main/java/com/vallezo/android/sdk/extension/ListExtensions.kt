/*
 * List helpers of the SDK.
 */
package com.vallezo.android.sdk.extension

/**
 * The element with the smallest key, or null for an empty list, so callers can write
 * `?: return …`. Of equal keys the first wins.
 */
inline fun <T, R : Comparable<R>> Iterable<T>.minBy(selector: (T) -> R): T? = minByOrNull(selector)

/** A new list holding this list's elements followed by those of other. */
fun <T> List<T>.mergeList(other: List<T>): List<T> = this + other

/*
 * Two plain values naming the top and the bottom edge.
 */
package com.vallezo.android.sdk.geometry.data

enum class ScrollEdge { TOP, BOTTOM }

package com.vallezo.android.sdk.data

/**
 * A width and height in pixels, e.g. a viewport size.
 */
data class Size(val width: Int, val height: Int)

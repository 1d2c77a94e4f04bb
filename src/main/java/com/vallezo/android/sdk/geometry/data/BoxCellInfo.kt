package com.vallezo.android.sdk.geometry.data

/**
 * A cell of the draft grid; a map key, so compared by value.
 */
data class BoxCellInfo(val rowIndex: Int, val columnIndex: Int)

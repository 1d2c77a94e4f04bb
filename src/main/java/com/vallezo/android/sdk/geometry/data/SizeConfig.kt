/*
 * Sizes a bitmap cache as a number of viewports at four bytes per pixel, with fallbacks when a
 * product is not positive.
 */
package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.utils.BitmapLruCacheConfig

class SizeConfig(val viewportSize: Size = Size(1600, 2560),
                 val maxViewportCount: Int = 12) {

    private val BYTE_PER_PIXEL = 4

    fun getBytePerViewport(): Int {
        // With the defaults this is 1600*2560*4 = 16,384,000 bytes per viewport.
        var bytes = viewportSize.width * viewportSize.height * BYTE_PER_PIXEL
        // Fall back to 1 MiB when the size is empty or the product overflows
        if (bytes <= 0) {
            bytes = 1048576
        }
        return bytes
    }

    fun bitmapCacheMaxByteCount(): Int {
        var maxByteCount = maxViewportCount * getBytePerViewport()
        // Twelve default viewports need 196,608,000 bytes; a non-positive product falls back to
        // the shared config, then 1 MiB.
        if (maxByteCount <= 0) {
            maxByteCount = BitmapLruCacheConfig.bitmapCacheMaxByteCount()
        }
        if (maxByteCount <= 0) {
            maxByteCount = 1048576
        }
        return maxByteCount
    }

}

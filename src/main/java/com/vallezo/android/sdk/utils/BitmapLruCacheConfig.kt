package com.vallezo.android.sdk.utils

object BitmapLruCacheConfig {

    /**
     * The shared bitmap cache limit: a quarter of the heap the VM may grow to, capped at
     * Int.MAX_VALUE bytes.
     */
    fun bitmapCacheMaxByteCount(): Int {
        return (Runtime.getRuntime().maxMemory() / 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}

package com.vallezo.android.sdk.geometry.data

import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.utils.BitmapLruCacheConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class SizeConfigTest {

    @Test
    fun fallsBackOnOverflow() {
        assertEquals(196_608_000, SizeConfig().bitmapCacheMaxByteCount())
        // 32768 * 32768 * 4 wraps to 0: one viewport falls back to 1 MiB.
        assertEquals(1_048_576, SizeConfig(Size(32768, 32768)).getBytePerViewport())
        // 16,384,000 * 200 overflows to a negative count: the shared cache limit is used.
        assertEquals(
            BitmapLruCacheConfig.bitmapCacheMaxByteCount(),
            SizeConfig(maxViewportCount = 200).bitmapCacheMaxByteCount()
        )
    }
}

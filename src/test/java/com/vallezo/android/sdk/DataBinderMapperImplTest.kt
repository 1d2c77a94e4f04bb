/*
 * Checks DataBinderMapperImpl's binding-id names at 0, 7 and 11, and that id 12 gives null. It
 * also checks that layout lookups for an unknown tag or null return 0, and that exactly one
 * dependency is collected.
 */
package com.vallezo.android.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {

    @Test
    fun namesBrIdsAndHasNoLayouts() {
        val mapper = DataBinderMapperImpl()
        assertEquals("_all", mapper.convertBrIdToString(0))
        assertEquals("securityMode", mapper.convertBrIdToString(7))
        assertEquals("wifiInfo", mapper.convertBrIdToString(11))
        assertNull(mapper.convertBrIdToString(12))
        assertEquals(0, mapper.getLayoutId("layout/unknown_0"))
        assertEquals(0, mapper.getLayoutId(null))
        assertEquals(1, mapper.collectDependencies().size)
    }
}

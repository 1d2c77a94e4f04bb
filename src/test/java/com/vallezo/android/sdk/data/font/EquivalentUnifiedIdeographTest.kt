/*
 * Looks up strings built from code points in EquivalentUnifiedIdeograph.mapper, covering a value
 * inside the BMP, a value above it, and a key with no entry.
 */
package com.vallezo.android.sdk.data.font

import org.junit.Assert.assertEquals
import org.junit.Test

class EquivalentUnifiedIdeographTest {

    /**
     * Character.toChars gives one char, or a surrogate pair for code points above 0xFFFF.
     */
    private fun str(codePoint: Int) = String(Character.toChars(codePoint))

    @Test
    fun mapsRadicalStringsToIdeographStrings() {
        val mapper = EquivalentUnifiedIdeograph.mapper
        assertEquals(str(19968), mapper[str(12032)])
        // 11911 maps above 0xFFFF: the value is the whole surrogate pair.
        assertEquals(2, mapper.getValue(str(11911)).length)
        assertEquals(132648, mapper.getValue(str(11911)).codePointAt(0))
        // This code point has no entry, so the lookup gives null.
        assertEquals(null, mapper[str(11930)])
    }
}

/*
 * Converts an integer code point to a string value with the same codePointToString call that
 * CodePointKeyFunction uses.
 */
package com.vallezo.android.sdk.data.font

import com.vallezo.android.sdk.extension.codePointToString

object CodePointValueFunction : (Int) -> String {
    override fun invoke(codePoint: Int): String {
        return codePoint.codePointToString()
    }
}

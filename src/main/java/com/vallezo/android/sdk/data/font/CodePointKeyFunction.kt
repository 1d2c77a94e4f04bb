/*
 * Converts an integer code point to a string key, delegating to the codePointToString extension.
 */
package com.vallezo.android.sdk.data.font

import com.vallezo.android.sdk.extension.codePointToString

object CodePointKeyFunction : (Int) -> String {
    override fun invoke(codePoint: Int): String {
        return codePoint.codePointToString()
    }
}

package com.vallezo.android.sdk.extension

/**
 * The String form of a Unicode code point: one char in the basic plane, a surrogate pair above
 * 0xFFFF, and "" for a value that is not a code point.
 */
fun Int.codePointToString(): String {
    if (!Character.isValidCodePoint(this)) {
        return ""
    }
    return String(Character.toChars(this))
}

package com.vallezo.android.sdk.base.utils

import android.util.Log

/**
 * Logging for the SDK's base parts, over android.util.Log.
 */
object Debug {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}

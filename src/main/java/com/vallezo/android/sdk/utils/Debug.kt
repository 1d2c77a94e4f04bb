package com.vallezo.android.sdk.utils

import android.util.Log

/**
 * The SDK's logging switch. Off by default; while it is off nothing is logged and the debug-only
 * bookkeeping (e.g. TouchPointFilterStats) stays idle.
 */
object Debug {

    @Volatile
    private var enabled = false

    fun getDebug(): Boolean {
        return enabled
    }

    fun setDebug(enable: Boolean) {
        enabled = enable
    }

    fun d(tag: String, msg: String) {
        if (enabled) {
            Log.d(tag, msg)
        }
    }

    /**
     * Logs under the simple name of cls, e.g. Debug.i(javaClass, "...") from an extractor.
     */
    fun i(cls: Class<*>, msg: String) {
        if (enabled) {
            Log.i(cls.simpleName, msg)
        }
    }
}

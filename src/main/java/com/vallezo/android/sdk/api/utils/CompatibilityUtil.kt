package com.vallezo.android.sdk.api.utils

import android.os.Build

object CompatibilityUtil {

    /**
     * True when the device's api level is strictly above level, e.g. isApiLevelAbove(28) on 29+.
     */
    fun isApiLevelAbove(level: Int): Boolean {
        return Build.VERSION.SDK_INT > level
    }
}

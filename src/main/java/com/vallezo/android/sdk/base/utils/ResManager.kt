package com.vallezo.android.sdk.base.utils

import android.content.res.Resources
import android.graphics.RectF

/**
 * Display facts of the device. The callers do not say where they come from; the system resources
 * are the plainest source and need no set-up.
 */
object ResManager {
    val density: Float
        get() = Resources.getSystem().displayMetrics.density

    /**
     * The screen in pixels, with a zero origin.
     */
    val screenRectF: RectF
        get() = Resources.getSystem().displayMetrics.let {
            RectF(0f, 0f, it.widthPixels.toFloat(), it.heightPixels.toFloat())
        }
}

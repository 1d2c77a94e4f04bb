// Stand-in for the e-paper device SDK's EpdController (the device SDK is not served by any
// reachable registry). Rule: off the device there is no e-paper display controller, so every
// call does nothing.
package com.vallezo.android.sdk.api.device.epd

import android.view.View

object EpdController {
    /** Re-enables posting [view]'s updates to the e-paper display; nothing to do off the device. */
    @JvmStatic
    fun enablePost(view: View, enable: Int) {}
}

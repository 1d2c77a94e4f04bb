/*
 * Application entry point that, at startup on API 28+ devices of one checked manufacturer or
 * brand, asks HiddenApiBypass for hidden-API exemptions and only logs the outcome.
 */
package com.solvadex.voiceboard

import android.app.Application
import android.os.Build
import android.util.Log
import org.lsposed.hiddenapibypass.HiddenApiBypass

class VoiceboardApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // На устройствах ONYX (API 28+) снимаем ограничения скрытого API при старте.
        if (Build.VERSION.SDK_INT >= 28 &&
            (Build.MANUFACTURER.equals("ONYX", true) || Build.BRAND.equals("ONYX", true))
        ) {
            // Any failure from the bypass is logged as a warning and swallowed, so startup
            // continues either way.
            runCatching {
                HiddenApiBypass.addHiddenApiExemptions("")
                Log.i("Voiceboard", "hidden api exemptions: on")
            }.onFailure { Log.w("Voiceboard", "hidden api exemptions failed", it) }
        }
    }
}

// Stand-in for ML Kit's DownloadConditions (ML Kit digital ink is not served by any reachable
// registry). Rule: it only records the conditions; the stand-in model manager has nothing to
// fetch, so a download never waits for them.
package com.google.mlkit.common.model

class DownloadConditions private constructor(val isWifiRequired: Boolean) {

    class Builder {
        private var wifi = false
        fun requireWifi(): Builder = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}

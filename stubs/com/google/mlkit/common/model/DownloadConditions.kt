// Stand-in for ML Kit's DownloadConditions (ML Kit digital ink is not served by any reachable
// registry). Rule: it takes the conditions and keeps none; the stand-in model manager has
// nothing to fetch, so a download never waits for them.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {

    class Builder {
        fun requireWifi(): Builder = this
        fun build() = DownloadConditions()
    }
}

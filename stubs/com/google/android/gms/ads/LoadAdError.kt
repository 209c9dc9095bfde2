// Stands in for the Google Mobile Ads SDK's LoadAdError (play-services-ads-api is not served here).
// This SDK has no ad server, so every load ends with a "no fill" error, delivered on the main looper.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class LoadAdError : AdError() {
    internal companion object {
        /** Reports a "no fill" failure to [report] on the main thread, as the loads do. */
        fun postNoFill(report: (LoadAdError) -> Unit) {
            val error = LoadAdError()
            Handler(Looper.getMainLooper()).post { report(error) }
        }
    }
}

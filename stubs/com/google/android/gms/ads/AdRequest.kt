// Stands in for the Google Mobile Ads SDK's AdRequest (play-services-ads-api is not served here):
// a request for an ad. No ad is ever served, so nothing reads the network extras put into it.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {
    class Builder {
        /**
         * Ignores both arguments, while the SDK stores these extras.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}

// Stands in for the Google Mobile Ads SDK's AdRequest (play-services-ads-api is not served here):
// a request and the network extras bundles put into it.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = LinkedHashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            extras[adapterClass] = networkExtras
            return this
        }

        fun build(): AdRequest = AdRequest(LinkedHashMap(extras))
    }

    companion object {
        /** The code a load reports when no ad is served for the request. */
        const val ERROR_CODE_NO_FILL = 3
    }
}

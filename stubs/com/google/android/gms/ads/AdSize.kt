// Stands in for the Google Mobile Ads SDK's AdSize (play-services-ads-api is not served here). A
// banner is never filled, so its size is never read.
package com.google.android.gms.ads

class AdSize private constructor() {
    /**
     * BANNER holds no size, unlike the SDK's 320x50 banner.
     */
    companion object {
        /** The standard 320x50 dp banner. */
        @JvmField
        val BANNER = AdSize()
    }
}

// Stands in for the Google Mobile Ads SDK's MobileAds (play-services-ads-api is not served here).
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** There is no ad server behind this SDK, so there is nothing to start. */
    fun initialize(context: Context) {}
}

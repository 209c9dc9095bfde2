// Stands in for the Google Mobile Ads SDK's AdListener (play-services-ads-api is not served here):
// what an AdView tells its caller about a load.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

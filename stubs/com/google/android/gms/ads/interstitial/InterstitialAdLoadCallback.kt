// Stands in for the Google Mobile Ads SDK's InterstitialAdLoadCallback (play-services-ads-api is not
// served here): how an interstitial load reports its result.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

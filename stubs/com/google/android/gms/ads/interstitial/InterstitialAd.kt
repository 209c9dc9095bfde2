// Stands in for the Google Mobile Ads SDK's InterstitialAd (play-services-ads-api is not served here).
// No ad is ever served, so load reports a "no fill" failure and no InterstitialAd is ever made.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // context, adUnitId and request are ignored here, while the SDK loads its ad with
            // them.
            LoadAdError.postNoFill { callback.onAdFailedToLoad(it) }
        }
    }
}

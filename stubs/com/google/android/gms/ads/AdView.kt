// Stands in for the Google Mobile Ads SDK's AdView (play-services-ads-api is not served here): a
// banner view whose loads are never filled, so it stays empty and its listener hears the failure.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    /**
     * Ignores the size, which the SDK requires before a load.
     */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        LoadAdError.postNoFill { adListener?.onAdFailedToLoad(it) }
    }
}

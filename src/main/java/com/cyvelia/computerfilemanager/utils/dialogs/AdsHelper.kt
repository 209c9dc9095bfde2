/*
 * Both load paths check canShowAds before any request. The banner path also reports through
 * OnAdLoaded. The interstitial path keeps one loaded ad in a shared field until showInterstitialAd
 * uses it up.
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.datalayers.serverad.OnAdLoaded
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Banner and interstitial ads. Ads are asked for only with stored consent and without the
 * ad-free purchase; a container with no ad is hidden.
 */
object AdsHelper {

    /**
     * The single interstitial waiting to be shown, shared by every activity. A finished load sets
     * it; a failed load or showInterstitialAd clears it.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Both flags default to false, so ads need stored consent and stop once the ad-free flag is
     * stored. They are read fresh on every call.
     */
    private fun canShowAds(): Boolean {
        val prefs = AppPref.getInstance().sharedPreferences
        return prefs.getBoolean("ADS_CONSENT_SET_KEY", false) && !prefs.getBoolean("REMOVE_ADS_KEY", false)
    }

    fun initAds(activity: Activity) {
        // Starts the Mobile Ads SDK. The load methods below do not call this themselves.
        MobileAds.initialize(activity)
    }

    /**
     * Puts a banner into container. listener hears true once an ad is shown, and false when none
     * is (not allowed, or the load failed), in which case the container is hidden.
     */
    fun loadBannerAd(activity: Activity, container: ViewGroup?, listener: OnAdLoaded? = null) {
        // A null container still gets listener false. A present container is hidden when ads are
        // not allowed.
        if (container == null || !canShowAds()) {
            container?.visibility = View.GONE
            listener?.adLoad(false)
            return
        }
        // A new AdView is made on every call, at the standard banner size.
        val adView = AdView(activity)
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView.setAdSize(AdSize.BANNER)
        // The callbacks keep container and listener, so visibility and the report follow the
        // load's outcome whenever it arrives.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.visibility = View.VISIBLE
                listener?.adLoad(true)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                container.visibility = View.GONE
                listener?.adLoad(false)
            }
        }
        // Any earlier banner is removed first, so repeated calls on one container leave a single
        // banner.
        container.removeAllViews()
        container.addView(adView)
        // Until one of the callbacks runs, the container keeps whatever visibility it had.
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitialAd(activity: Activity) {
        // Without permission no load starts, and an ad that is already held stays held.
        if (!canShowAds()) {
            return
        }
        // The result arrives later on the callback. Each finished load replaces the held ad, and
        // each failed load clears it.
        InterstitialAd.load(
            activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /**
     * Shows a loaded interstitial once; with none loaded nothing happens.
     */
    fun showInterstitialAd(activity: Activity) {
        // The ad is taken and cleared before the permission check. Each ad is therefore shown at
        // most once, and one held after ads stop being allowed is dropped without being shown.
        val ad = interstitialAd ?: return
        interstitialAd = null
        if (canShowAds()) {
            ad.show(activity)
        }
    }
}

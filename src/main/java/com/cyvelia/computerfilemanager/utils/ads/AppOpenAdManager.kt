/*
 * Loads and shows an app open ad through the Google Mobile Ads SDK, and tracks the activity to
 * show it on. Constructing the manager registers it for activity lifecycle callbacks, so
 * currentActivity follows the activity most recently started or resumed. loadAd fetches an ad into
 * the shared appOpenAd slot and stamps loadTime. showAdIfAvailable shows that ad when it is fresh
 * and none is on screen; otherwise it asks for a load. Both do nothing unless all three gating
 * flags are true, and a dismissal reloads with the same flags.
 */
package com.cyvelia.computerfilemanager.utils.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cyvelia.computerfilemanager.application.BaseApplication
import com.cyvelia.computerfilemanager.utils.logging.Logger
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

class AppOpenAdManager(private val baseApplication: BaseApplication) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Set on start and resume, and cleared on destroy only when the destroyed activity is the one
     * tracked, so destroying a background activity keeps the foreground one.
     */
    private var currentActivity: Activity? = null
    /**
     * Epoch milliseconds of the last successful load. At 0 the age check fails, and appOpenAd is
     * also null then.
     */
    private var loadTime: Long = 0

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppOpenAdManager? = null
        /**
         * appOpenAd and isShowingAd sit in the companion object and are shared, while
         * currentActivity and loadTime belong to the instance.
         */
        private var appOpenAd: AppOpenAd? = null
        private var isShowingAd = false
        /**
         * Creates the manager on the first call and returns that same one afterwards, even when a
         * different application is passed later.
         */
        fun getInstance(baseApplication: BaseApplication): AppOpenAdManager? {
            if (instance == null) {
                instance =
                    AppOpenAdManager(baseApplication)
            }
            return instance
        }
    }

    /**
     * The "npa" extra is attached only when mNpa is true; otherwise a plain request is built.
     */
    private fun createAdRequest(mNpa: Boolean): AdRequest {
        val extras = Bundle()
        extras.putString("npa", "1")
        return if (mNpa) {
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        } else {
            AdRequest.Builder().build()
        }
    }

    /** Utility method to check if ad was loaded less than n hours ago.  */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // With numHours 4 the limit is 14,400,000 ms: an ad loaded 3 h ago (10,800,000 ms) passes,
        // and one loaded 5 h ago fails.
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Check if ad exists and can be shown.  */
    val isAdAvailable: Boolean
        get() = appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)

    /**
     * Request an ad.
     */
    fun loadAd(
        isLastNotificationAdShowTimeFinished: Boolean,
        consentObtained: Boolean,
        isExtra1: Boolean,
        mNpa: Boolean
    ) {
        // If any of the three flags is false, the method returns before any request is made.
        if (!isLastNotificationAdShowTimeFinished || !consentObtained || !isExtra1) {
            return
        }
        // Do not load ad if there is an unused ad.
        if (isAdAvailable) {
            return
        }
        // The callback runs later. A success stores the ad and resets loadTime, which starts the
        // 4-hour window used by isAdAvailable.
        val appOpenAdLoadCallback: AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                super.onAdLoaded(ad)
                appOpenAd = ad
                loadTime = Date().time
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                // On failure appOpenAd keeps its old value, so a later loadAd or showAdIfAvailable
                // call tries again.
                Logger.log("resume", "AdshowFail")
            }
        }
        val request = createAdRequest(mNpa)
        // The load is asynchronous, so appOpenAd is not yet set when this call returns.
        AppOpenAd.load(
            baseApplication, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, appOpenAdLoadCallback
        )
    }

    /**
     * Show the ad if one isn't already showing.
     */
    fun showAdIfAvailable(
        isLastNotificationAdShowTimeFinished: Boolean,
        consentObtained: Boolean,
        isExtra1: Boolean,
        mNpa: Boolean
    ) {
        if (!isLastNotificationAdShowTimeFinished || !consentObtained || !isExtra1) {
            return
        }
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd || !isAdAvailable) {
            // Covers both an ad already on screen and a missing or stale ad. loadAd returns early
            // if a fresh ad exists, so this only requests a new ad when none is usable.
            loadAd(
                isLastNotificationAdShowTimeFinished,
                consentObtained,
                isExtra1,
                mNpa
            )
            return
        }

        // Set the fullScreenContentCallback and show the ad.
        Logger.log("resume", "AdshowAvail")
        val fullScreenContentCallback: FullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The slot must be cleared before loadAd: while the shown ad is still set and
                    // fresh, loadAd would return without requesting a new one.
                    appOpenAd = null
                    isShowingAd = false
                    loadAd(
                        isLastNotificationAdShowTimeFinished,
                        consentObtained,
                        isExtra1,
                        mNpa
                    )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // The ad that could not show is dropped, so the next call loads a new one.
                    appOpenAd = null
                }
                override fun onAdShowedFullScreenContent() {
                    // isShowingAd turns true only when the SDK reports the ad on screen, not when
                    // show() is called.
                    isShowingAd = true
                }
            }
        // Needs a current activity. currentActivity is null before any activity starts and after
        // the current one is destroyed, and !! then throws.
        appOpenAd!!.show(currentActivity!!)
        appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // The check uses reference identity, so only the exact tracked activity clears the field.
        if (currentActivity === activity) currentActivity = null
    }

    init {
        baseApplication.registerActivityLifecycleCallbacks(this)
    }
}

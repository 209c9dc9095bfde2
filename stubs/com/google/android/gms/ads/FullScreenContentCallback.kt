// Stands in for the Google Mobile Ads SDK's FullScreenContentCallback (play-services-ads-api is not
// served here): what a full-screen ad tells its caller while it shows.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

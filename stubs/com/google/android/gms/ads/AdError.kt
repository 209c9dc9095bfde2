// Stands in for the Google Mobile Ads SDK's AdError (play-services-ads-api is not served here).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)

// Stands in for the Google Mobile Ads SDK's AdError (play-services-ads-api is not served here). The
// app reads nothing from an error, so it carries no code or message.
package com.google.android.gms.ads

open class AdError

// Stands in for the Google Mobile Ads SDK's AdMobAdapter (play-services-ads-api is not served here):
// only its class is used, as the key of a request's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter

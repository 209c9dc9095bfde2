/*
 * A one-method callback through which banner loading reports its outcome.
 */
package com.cyvelia.computerfilemanager.datalayers.serverad

/**
 * Told whether a banner ad is shown (true) or not (false).
 */
interface OnAdLoaded {
    fun adLoad(show: Boolean)
}

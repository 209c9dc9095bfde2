// Stands in for MPAndroidChart's PieDataSet (the library is not served here): the slices and their colours.
package com.github.mikephil.charting.data

import android.graphics.Color

/**
 * Drops the label, which MPAndroidChart keeps for the legend.
 */
class PieDataSet(val entries: List<PieEntry>, label: String) {
    /** Slice colours, taken by entry position (repeating when there are fewer colours than entries). */
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))

    /** These entries carry no icons, so there is nothing to switch. */
    fun setDrawIcons(enabled: Boolean) {}
}

// Stands in for MPAndroidChart's PieDataSet (the library is not served here): the slices and their colours.
package com.github.mikephil.charting.data

import android.graphics.Color

class PieDataSet(val entries: List<PieEntry>, val label: String) {
    /** Slice colours, taken by entry position (repeating when there are fewer colours than entries). */
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    // These entries carry no icons, so the flag is only kept.
    internal var drawIcons = true

    fun setDrawIcons(enabled: Boolean) {
        drawIcons = enabled
    }
}

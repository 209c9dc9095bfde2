// Stands in for MPAndroidChart's PieData (the library is not served here): the data set a PieChart draws.
package com.github.mikephil.charting.data

import android.graphics.Color

class PieData(val dataSet: PieDataSet) {
    internal var valueTextColor = Color.BLACK

    /** Colour of the value written on each slice. */
    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }
}

// Stands in for MPAndroidChart's chart Legend (the library is not served here): when enabled, the
// PieChart draws one colour box and label per entry below the pie.
package com.github.mikephil.charting.components

class Legend {
    var isEnabled = true
}

// Stands in for MPAndroidChart's chart Legend (the library is not served here). The app turns the
// legend off, so only the switch is kept.
package com.github.mikephil.charting.components

class Legend {
    var isEnabled = true
}

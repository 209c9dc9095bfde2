// Stands in for MPAndroidChart's chart Description (the library is not served here). This stand-in
// has no description text to draw, so only the switch is kept.
package com.github.mikephil.charting.components

class Description {
    var isEnabled = true
}

// Stands in for MPAndroidChart's PieEntry (the library is not served here): one slice's value (its label is not drawn).
package com.github.mikephil.charting.data

class PieEntry(val value: Float, label: String)

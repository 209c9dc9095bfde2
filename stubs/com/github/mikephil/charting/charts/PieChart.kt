// Stands in for MPAndroidChart's PieChart (the library is not served here): a View that draws one
// slice per entry, its arc proportional to the entry's share of the total, in the data set's colours,
// with each value written on its slice. The app turns the description, legend, hole, rotation and
// percent values off, so this stand-in draws none of them.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    /**
     * Never read by onDraw, so no hole is drawn. MPAndroidChart's PieChart draws a centre hole
     * while this is true.
     */
    var isDrawHoleEnabled = true
    var isRotationEnabled = true
    var data: PieData? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * resources.displayMetrics.density }
    private val oval = RectF()

    /**
     * Ignores its argument. In MPAndroidChart, true shows the slice values as percentages.
     */
    fun setUsePercentValues(enabled: Boolean) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pieData = data ?: return
        val set = pieData.dataSet
        val total = set.entries.sumOf { it.value.coerceAtLeast(0f).toDouble() }.toFloat()
        if (total <= 0f || set.colors.isEmpty()) return
        val areaWidth = (width - paddingLeft - paddingRight).toFloat()
        val areaHeight = (height - paddingTop - paddingBottom).toFloat()
        val radius = min(areaWidth, areaHeight) / 2
        if (radius <= 0f) return
        val cx = paddingLeft + areaWidth / 2
        val cy = paddingTop + areaHeight / 2
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        var start = 270f
        set.entries.forEachIndexed { i, entry ->
            val sweep = entry.value.coerceAtLeast(0f) / total * 360f
            paint.color = set.colors[i % set.colors.size]
            canvas.drawArc(oval, start, sweep, true, paint)
            start += sweep
        }
        // Each value is written halfway across its slice.
        paint.color = pieData.valueTextColor
        paint.textAlign = Paint.Align.CENTER
        start = 270f
        set.entries.forEach { entry ->
            val sweep = entry.value.coerceAtLeast(0f) / total * 360f
            val mid = Math.toRadians((start + sweep / 2).toDouble())
            val r = radius / 2
            canvas.drawText(String.format("%.1f", entry.value), cx + r * cos(mid).toFloat(), cy + r * sin(mid).toFloat(), paint)
            start += sweep
        }
    }
}

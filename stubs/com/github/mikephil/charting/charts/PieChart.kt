// Stands in for MPAndroidChart's PieChart (the library is not served here): a View that draws one
// slice per entry, its arc proportional to the entry's share of the total, in the data set's colours.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    var isDrawHoleEnabled = true
    var isRotationEnabled = true
    var data: PieData? = null
    private var usePercentValues = false
    private var rotationAngle = 270f
    private var touchAngle = 0f
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }
    private val oval = RectF()

    /** Writes each slice's share in percent instead of its raw value. */
    fun setUsePercentValues(enabled: Boolean) {
        usePercentValues = enabled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pieData = data ?: return
        val set = pieData.dataSet
        val total = set.entries.sumOf { it.value.coerceAtLeast(0f).toDouble() }.toFloat()
        if (total <= 0f || set.colors.isEmpty()) return
        val legendHeight = if (legend.isEnabled) 24 * density else 0f
        val areaWidth = (width - paddingLeft - paddingRight).toFloat()
        val areaHeight = height - paddingTop - paddingBottom - legendHeight
        val radius = min(areaWidth, areaHeight) / 2
        if (radius <= 0f) return
        val cx = paddingLeft + areaWidth / 2
        val cy = paddingTop + areaHeight / 2
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        val holeRadius = if (isDrawHoleEnabled) radius / 2 else 0f
        var start = rotationAngle
        set.entries.forEachIndexed { i, entry ->
            val sweep = entry.value.coerceAtLeast(0f) / total * 360f
            paint.color = set.colors[i % set.colors.size]
            canvas.drawArc(oval, start, sweep, true, paint)
            start += sweep
        }
        if (isDrawHoleEnabled) {
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, holeRadius, paint)
        }
        // Each value is written halfway across its slice (or across the ring around the hole).
        paint.color = pieData.valueTextColor
        paint.textAlign = Paint.Align.CENTER
        start = rotationAngle
        set.entries.forEach { entry ->
            val sweep = entry.value.coerceAtLeast(0f) / total * 360f
            val mid = Math.toRadians((start + sweep / 2).toDouble())
            val r = (radius + holeRadius) / 2
            val text = if (usePercentValues) String.format("%.1f %%", entry.value / total * 100) else String.format("%.1f", entry.value)
            canvas.drawText(text, cx + r * cos(mid).toFloat(), cy + r * sin(mid).toFloat(), paint)
            start += sweep
        }
        if (legend.isEnabled) {
            paint.textAlign = Paint.Align.LEFT
            val box = 10 * density
            var x = paddingLeft.toFloat()
            val y = height - paddingBottom - legendHeight / 2
            set.entries.forEachIndexed { i, entry ->
                paint.color = set.colors[i % set.colors.size]
                canvas.drawRect(x, y - box / 2, x + box, y + box / 2, paint)
                paint.color = Color.BLACK
                canvas.drawText(entry.label, x + box * 1.5f, y + paint.textSize / 3, paint)
                x += box * 3 + paint.measureText(entry.label)
            }
        }
    }

    // Dragging around the centre turns the pie, when rotation is enabled.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isRotationEnabled || data == null) return super.onTouchEvent(event)
        val angle = Math.toDegrees(atan2((event.y - height / 2f).toDouble(), (event.x - width / 2f).toDouble())).toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchAngle = angle - rotationAngle
            MotionEvent.ACTION_MOVE -> {
                rotationAngle = angle - touchAngle
                invalidate()
            }
        }
        return true
    }
}

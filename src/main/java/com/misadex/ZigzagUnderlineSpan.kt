/*
 * Draws a zigzag underline, red by default, at the bottom of a text line. Stroke and tooth height
 * default to 1 and 3 density-scaled pixels plus 0.5.
 */
package com.misadex

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

class ZigzagUnderlineSpan(
    private val strokePx: Float = 1 * Resources.getSystem().displayMetrics.density + 0.5f,
    private val amplitudePx: Float = 3 * Resources.getSystem().displayMetrics.density + 0.5f,
    private val color: Int = Color.RED
) : LineBackgroundSpan {

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lnum: Int
    ) {
        // Measures only characters start to end, so the zigzag follows the text, not the full
        // line.
        val width = paint.measureText(text, start, end)
        val zigPaint = Paint(paint).apply {
            this.color = this@ZigzagUnderlineSpan.color
            this.strokeWidth = strokePx
        }

        val y = bottom.toFloat()
        val step = amplitudePx * 2
        var x = left.toFloat()

        // Each pass draws one tooth 2×amplitude wide; amplitude 3 over width 10 from left 0 gives
        // two teeth ending at 12.
        while (x < left + width) {
            canvas.drawLine(x, y, x + amplitudePx, y - amplitudePx, zigPaint)
            canvas.drawLine(x + amplitudePx, y - amplitudePx, x + step, y, zigPaint)
            x += step
        }
    }
}

// Stands in for Lighter (me.samlss.lighter, not served): a rounded-rectangle hole with a soft edge.
package me.samlss.lighter.shape

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

class RectShape(private val xRadius: Float, private val yRadius: Float, blurRadius: Float) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        if (blurRadius > 0) maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
    }

    /** Clears the rect out of the dimmed layer drawn on canvas. */
    fun draw(canvas: Canvas, rect: RectF) {
        canvas.drawRoundRect(rect, xRadius, yRadius, paint)
    }
}

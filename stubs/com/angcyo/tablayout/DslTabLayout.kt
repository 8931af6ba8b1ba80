// Stands in for DslTabLayout (com.angcyo.tablayout, not served): a row of tabs made of its child
// views, the selected one marked and underlined.
package com.angcyo.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class DslTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var onTabSelected: ((Int) -> Unit)? = null
    private var currentIndex = 0
    /**
     * The indicator's colour here, and its 3dp height in dispatchDraw, are fixed in this stub,
     * while DslTabLayout reads its indicator style from layout attributes.
     */
    private val indicatorPaint = Paint().apply { color = Color.parseColor("#3372FF") }

    init {
        setWillNotDraw(false)
    }

    fun setCurrentItem(index: Int) {
        currentIndex = index
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        invalidate()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        (child.layoutParams as LinearLayout.LayoutParams).weight = 1f
        child.isSelected = indexOfChild(child) == currentIndex
        child.setOnClickListener {
            val index = indexOfChild(child)
            setCurrentItem(index)
            onTabSelected?.invoke(index)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val tab = getChildAt(currentIndex) ?: return
        val height = 3 * resources.displayMetrics.density
        canvas.drawRect(tab.left.toFloat(), this.height - height, tab.right.toFloat(), this.height.toFloat(), indicatorPaint)
    }
}

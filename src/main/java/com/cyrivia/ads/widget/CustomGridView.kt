/*
 * Builds a fixed 4 by 4 grid of plain views, each sized as an equal share of the layout's current
 * width and height. setBlockedPositions stores a new Block list and rebuilds the grid, and the
 * Block at each cell's index decides whether that cell turns red and stops taking clicks and
 * focus.
 */
package com.cyrivia.ads.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.GridLayout
import com.cyrivia.ads.model.Block

class CustomGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridLayout(context, attrs) {

    private val rowCount = 4
    private val columnCount = 4

    private val blockedPositions: ArrayList<Block> = ArrayList()

    /**
     * Before layout, width and height are 0, so the first grid has cells sized 0 by 0.
     */
    init {
        createGrid(this.width, this.height)
    }

    /**
     * A non-empty list needs at least 16 entries, since every cell index is read.
     */
    fun setBlockedPositions(blockedPosition: List<Block> = ArrayList()) {
        blockedPositions.clear()
        blockedPositions.addAll(blockedPosition)
        createGrid(width, height)
    }

    private fun createGrid(parentWidth: Int, parentHeight: Int) {
        Log.d("311111111111111", "$parentWidth  $parentHeight")
        // Integer division drops the remainder: 410 px gives 102 px cells, leaving 2 px unused.
        val itemWidth = parentWidth / columnCount
        val itemHeight = parentHeight / rowCount
        val totalCells = rowCount * columnCount
        // A new grid replaces the cells of the last one.
        removeAllViews()
        for (i in 0 until totalCells) {
            // Cells fill row by row: index 6 gives row 1, column 2.
            val row = i / columnCount
            val col = i % columnCount
            val view = View(context)
            val params = LayoutParams()
            params.width = itemWidth
            params.height = itemHeight
            params.rowSpec = spec(row, 1f)
            params.columnSpec = spec(col, 1f)
            view.layoutParams = params

            // With an empty list, every cell keeps its default background, clickability and
            // focusability.
            if (blockedPositions.isNotEmpty()) {
                if (blockedPositions[i].state)
                    view.setBackgroundColor(Color.RED) // Đổi màu ô
                view.apply {
                    isClickable = !blockedPositions[i].state
                    isFocusable = !blockedPositions[i].state
                }
            }
            addView(view)
        }
    }
}

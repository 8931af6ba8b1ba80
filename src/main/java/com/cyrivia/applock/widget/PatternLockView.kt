/*
 * Turns a touch gesture into a pattern code on a grid of cells, and draws the grid, the joining
 * line and optional direction arrows. Touch events go through onTouchEvent to select, which adds
 * the first unselected cell whose hit circle holds the finger, and on lift to finish, which hands
 * the joined ids to the listener. selectedIds, isError and lastX/lastY are the state that onDraw
 * reads; clearPattern resets it and onError marks it, with a posted clearRunnable ending the error
 * display. All geometry is worked out from the current view size on each call, so it only means
 * something after layout.
 */
package com.cyrivia.applock.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cyrivia.applock.R
import com.cyrivia.applock.utils.Settings
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * A rowCount x columnCount grid of cells joined by a line as the finger moves. Cell ids are
 * row * columnCount + column from 0; the pattern code is the touched ids in order, as one string.
 */
class PatternLockView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Callbacks in gesture order: onStarted once when the first cell is taken, onProgress after
     * each new cell, and onComplete on lift when at least one cell was taken.
     */
    interface OnPatternListener {
        fun onStarted() {}
        fun onProgress(ids: ArrayList<Int>) {}
        fun onComplete(patternCode: String): Boolean
    }

    /**
     * When false, onTouchEvent returns false, so the gesture is ignored and any pattern already
     * shown stays as it is.
     */
    var mInputEnabled = true
    /**
     * Public and mutable; onDraw reads the backgrounds on every frame, but setting one does not
     * call invalidate.
     */
    var regularCellBackground: Drawable?
    var selectedCellBackground: Drawable?
    private val errorCellBackground: Drawable?
    private val rowCount: Int
    private val columnCount: Int
    private val regularDotColor: Int
    private val selectedDotColor: Int
    private val errorDotColor: Int
    /**
     * Dot radius ratios multiply cellRadius: with the defaults, a cell of radius 150 gets a 30 px
     * regular dot and a 45 px selected or error dot.
     */
    private val regularDotRadiusRatio: Float
    private val selectedDotRadiusRatio: Float
    private val errorDotRadiusRatio: Float
    /**
     * The only colour that can change after construction, through setRegularLineColor.
     */
    private var regularLineColor: Int
    private val errorLineColor: Int
    private val lineWidth: Float
    /**
     * Compared with LINE_INVISIBLE and LINE_WITH_INDICATOR only, so LINE_COMMON and any other
     * value draw the line without arrows.
     */
    private val lineStyle: Int
    private val indicatorSizeRatio: Float
    /**
     * Shrinks the touch circle: with the default 0.2, a cell of radius 150 accepts touches within
     * 120 px of its center.
     */
    private val hitAreaPaddingRatio: Float
    /**
     * Gap between neighbouring cells, taken off the width and height before they are split among
     * columns and rows.
     */
    private val spacing: Float
    private val errorDuration: Long

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for the track and for each arrow, and reset before each use.
     */
    private val path = Path()
    /**
     * Ids in the order touched; an id appears at most once because select skips ids already in the
     * list.
     */
    private val selectedIds = ArrayList<Int>()
    private var isError = false
    /**
     * Last finger position, so the loose end of the line follows the finger; finish moves it onto
     * the last cell's center.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var onPatternListener: OnPatternListener? = null
    /**
     * A single instance, so that removeCallbacks can cancel a clear that onError posted.
     */
    private val clearRunnable = Runnable { clearPattern() }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PatternLockView)
        val density = resources.displayMetrics.density
        rowCount = a.getInt(R.styleable.PatternLockView_plv_rowCount, 3)
        columnCount = a.getInt(R.styleable.PatternLockView_plv_columnCount, 3)
        regularCellBackground = a.getDrawable(R.styleable.PatternLockView_plv_regularCellBackground)?.mutate()
        selectedCellBackground = a.getDrawable(R.styleable.PatternLockView_plv_selectedCellBackground)?.mutate()
        errorCellBackground = a.getDrawable(R.styleable.PatternLockView_plv_errorCellBackground)?.mutate()
        regularDotColor = a.getColor(R.styleable.PatternLockView_plv_regularDotColor, Color.LTGRAY)
        selectedDotColor = a.getColor(R.styleable.PatternLockView_plv_selectedDotColor, Color.WHITE)
        errorDotColor = a.getColor(R.styleable.PatternLockView_plv_errorDotColor, Color.RED)
        regularDotRadiusRatio = a.getFloat(R.styleable.PatternLockView_plv_regularDotRadiusRatio, 0.2f)
        selectedDotRadiusRatio = a.getFloat(R.styleable.PatternLockView_plv_selectedDotRadiusRatio, 0.3f)
        errorDotRadiusRatio = a.getFloat(R.styleable.PatternLockView_plv_errorDotRadiusRatio, 0.3f)
        regularLineColor = a.getColor(R.styleable.PatternLockView_plv_regularLineColor, Color.WHITE)
        errorLineColor = a.getColor(R.styleable.PatternLockView_plv_errorLineColor, Color.RED)
        lineWidth = a.getDimension(R.styleable.PatternLockView_plv_lineWidth, 3 * density)
        lineStyle = a.getInt(R.styleable.PatternLockView_plv_lineStyle, LINE_COMMON)
        indicatorSizeRatio = a.getFloat(R.styleable.PatternLockView_plv_indicatorSizeRatio, 0.2f)
        hitAreaPaddingRatio = a.getFloat(R.styleable.PatternLockView_plv_hitAreaPaddingRatio, 0.2f)
        spacing = a.getDimension(R.styleable.PatternLockView_plv_spacing, 0f)
        // Read as an Int and widened to Long for postDelayed.
        errorDuration = a.getInt(R.styleable.PatternLockView_plv_errorDuration, 400).toLong()
        a.recycle()
    }

    fun setOnPatternListener(listener: OnPatternListener) {
        onPatternListener = listener
    }

    fun setRegularLineColor(color: Int) {
        regularLineColor = color
        invalidate()
    }

    /**
     * Cancelling first stops an error clear that is still pending from wiping a gesture that has
     * just started.
     */
    fun clearPattern() {
        removeCallbacks(clearRunnable)
        selectedIds.clear()
        isError = false
        invalidate()
    }

    /** Shows the drawn pattern in the error colours for errorDuration ms, then clears it. */
    fun onError() {
        // Cancelling first means a second error restarts the timer instead of leaving an earlier
        // clear to fire early.
        removeCallbacks(clearRunnable)
        isError = true
        invalidate()
        postDelayed(clearRunnable, errorDuration)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Not consuming ACTION_DOWN also means the rest of that gesture is not sent to this view.
        if (!mInputEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch drops any pattern still shown, the error state included, before it
                // takes its first cell.
                clearPattern()
                select(event)
            }
            MotionEvent.ACTION_MOVE -> select(event)
            MotionEvent.ACTION_UP -> {
                select(event)
                // A lift that never reached a cell reports nothing to the listener.
                if (selectedIds.isNotEmpty()) finish()
            }
            // A cancelled gesture is dropped without calling onComplete.
            MotionEvent.ACTION_CANCEL -> clearPattern()
        }
        return true
    }

    private fun select(event: MotionEvent) {
        lastX = event.x
        lastY = event.y
        // Example: a 900x900 view with no padding or spacing and a 3x3 grid has 300 px cells,
        // radius 150, and a hit radius of 120.
        val radius = cellRadius() * (1 - hitAreaPaddingRatio)
        // Only the cell under each event is added, so a cell the finger crosses between two events
        // is left out of the pattern.
        val id = (0 until rowCount * columnCount).firstOrNull {
            it !in selectedIds && hypot(lastX - centerX(it), lastY - centerY(it)) <= radius
        }
        if (id != null) {
            // selectedIds is empty only for the first cell of a gesture, because ACTION_DOWN
            // cleared it.
            if (selectedIds.isEmpty()) onPatternListener?.onStarted()
            selectedIds.add(id)
            // The listener gets a copy, so it cannot change selectedIds.
            onPatternListener?.onProgress(ArrayList(selectedIds))
        }
        // Redraws even when no cell was added, so the trailing line keeps up with the finger.
        invalidate()
    }

    // A listener returning false gets the error state; otherwise the pattern is cleared unless the
    // listener already put it in the error state.
    private fun finish() {
        lastX = centerX(selectedIds.last())
        lastY = centerY(selectedIds.last())
        // Ids are joined with no separator, so cells 0, 4, 8 give "048".
        if (onPatternListener?.onComplete(selectedIds.joinToString("")) == false) onError()
        else if (!isError) clearPattern()
    }

    /**
     * Example: width 900, no padding, 3 columns gives 300; with spacing 30 it gives (900 - 60) / 3
     * = 280.
     */
    private fun cellWidth() = (width - paddingLeft - paddingRight - spacing * (columnCount - 1)) / columnCount

    private fun cellHeight() = (height - paddingTop - paddingBottom - spacing * (rowCount - 1)) / rowCount

    /**
     * Half the smaller side, so the cell drawings stay square when the cells are not.
     */
    private fun cellRadius() = min(cellWidth(), cellHeight()) / 2

    /**
     * The column is id % columnCount: with 3 columns and 300 px cells, id 5 is column 2, so 2 *
     * 300 + 150 = 750.
     */
    private fun centerX(id: Int) = paddingLeft + id % columnCount * (cellWidth() + spacing) + cellWidth() / 2

    /**
     * The row is id / columnCount: id 5 with 3 columns is row 1, so 300 + 150 = 450.
     */
    private fun centerY(id: Int) = paddingTop + id / columnCount * (cellHeight() + spacing) + cellHeight() / 2

    override fun onDraw(canvas: Canvas) {
        val r = cellRadius()
        for (id in 0 until rowCount * columnCount) {
            val x = centerX(id)
            val y = centerY(id)
            val selected = id in selectedIds
            // Unselected cells keep the regular look even in the error state; only selected cells
            // switch between the selected and error looks.
            val background = if (!selected) regularCellBackground else if (isError) errorCellBackground else selectedCellBackground
            background?.setBounds((x - r).toInt(), (y - r).toInt(), (x + r).toInt(), (y + r).toInt())
            background?.draw(canvas)
            paint.style = Paint.Style.FILL
            paint.color = if (!selected) regularDotColor else if (isError) errorDotColor else selectedDotColor
            val ratio = if (!selected) regularDotRadiusRatio else if (isError) errorDotRadiusRatio else selectedDotRadiusRatio
            canvas.drawCircle(x, y, r * ratio, paint)
        }
        // Cells are still drawn when the track is skipped: with nothing selected, with the
        // invisible style, or when Settings.isHideTrack is set.
        if (selectedIds.isEmpty() || lineStyle == LINE_INVISIBLE || Settings.isHideTrack) return
        paint.color = if (isError) errorLineColor else regularLineColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        path.reset()
        path.moveTo(centerX(selectedIds[0]), centerY(selectedIds[0]))
        selectedIds.forEach { path.lineTo(centerX(it), centerY(it)) }
        // Ends at the finger while drawing, or at the last cell's center once finish has run.
        path.lineTo(lastX, lastY)
        canvas.drawPath(path, paint)
        if (lineStyle != LINE_WITH_INDICATOR) return
        // A small arrow beside each selected dot points to the next cell of the pattern.
        paint.style = Paint.Style.FILL
        // Arrow half-size scales with the cell: 0.2 of radius 150 gives 30 px.
        val size = r * indicatorSizeRatio
        // The last selected cell has no next cell, so it gets no arrow.
        for (i in 0 until selectedIds.size - 1) {
            val x = centerX(selectedIds[i])
            val y = centerY(selectedIds[i])
            val angle = atan2(centerY(selectedIds[i + 1]) - y, centerX(selectedIds[i + 1]) - x)
            // The triangle is built pointing right (angle 0) just outside the selected dot, then
            // turned about the cell center toward the next cell.
            val base = x + r * selectedDotRadiusRatio + size
            path.reset()
            path.moveTo(base + size, y)
            path.lineTo(base, y - size)
            path.lineTo(base, y + size)
            path.close()
            // save and restore keep each rotation from carrying over to the next arrow.
            canvas.save()
            canvas.rotate(Math.toDegrees(angle.toDouble()).toFloat(), x, y)
            canvas.drawPath(path, paint)
            canvas.restore()
        }
    }

    companion object {
        private const val LINE_COMMON = 1
        private const val LINE_WITH_INDICATOR = 2
        private const val LINE_INVISIBLE = 3
    }
}

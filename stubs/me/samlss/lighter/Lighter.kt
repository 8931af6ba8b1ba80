// Stands in for Lighter (me.samlss.lighter, not served): dims the activity except the highlighted
// views, one highlight per tap, and dismisses after the last.
package me.samlss.lighter

import android.app.Activity
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import me.samlss.lighter.interfaces.OnLighterListener
import me.samlss.lighter.parameter.LighterParameter

class Lighter private constructor(private val activity: Activity) {
    private var backgroundColor = 0xB3000000.toInt()
    private var listener: OnLighterListener? = null
    private val parameters = ArrayList<LighterParameter>()
    private var index = 0

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setOnLighterListener(listener: OnLighterListener) = apply { this.listener = listener }

    fun addHighlight(parameter: LighterParameter) = apply { parameters.add(parameter) }

    fun show() {
        val root = activity.window.decorView as ViewGroup
        // This stub draws only the dim layer and the cleared hole, while Lighter also shows each
        // highlight's tip view, which this stub's parameters cannot describe.
        val overlay = object : View(activity) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawColor(backgroundColor)
                val parameter = parameters.getOrNull(index) ?: return
                val target = activity.findViewById<View>(parameter.highlightedViewId) ?: return
                val at = IntArray(2)
                val origin = IntArray(2)
                target.getLocationInWindow(at)
                getLocationInWindow(origin)
                val left = (at[0] - origin[0]).toFloat()
                val top = (at[1] - origin[1]).toFloat()
                parameter.lighterShape.draw(canvas, RectF(left, top, left + target.width, top + target.height))
            }
        }
        overlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        overlay.setOnClickListener {
            if (++index < parameters.size) {
                overlay.invalidate()
                listener?.onShow(index)
            } else {
                root.removeView(overlay)
                listener?.onDismiss()
            }
        }
        root.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        listener?.onShow(index)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Lighter(activity)
    }
}

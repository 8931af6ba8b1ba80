// Stands in for Lighter (me.samlss.lighter, not served): which view to highlight, in which shape.
package me.samlss.lighter.parameter

import me.samlss.lighter.shape.RectShape

class LighterParameter private constructor(val highlightedViewId: Int, val lighterShape: RectShape) {
    class Builder {
        private var viewId = 0
        private var shape = RectShape(0f, 0f, 0f)

        fun setHighlightedViewId(id: Int) = apply { viewId = id }

        fun setLighterShape(shape: RectShape) = apply { this.shape = shape }

        fun build() = LighterParameter(viewId, shape)
    }
}

// Stands in for HTextView's TyperTextView (com.hanks.htextview.typer, not served): types text out
// one character at a time.
package com.hanks.htextview.typer

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TyperTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var target: CharSequence = ""
    private var count = 0
    private val typer = object : Runnable {
        override fun run() {
            text = target.subSequence(0, count)
            if (count < target.length) {
                count++
                postDelayed(this, CHAR_DELAY)
            }
        }
    }

    fun animateText(text: CharSequence) {
        removeCallbacks(typer)
        target = text
        count = 0
        post(typer)
    }

    companion object {
        /**
         * This delay per character is fixed here, while HTextView reads its typing speed from
         * layout attributes.
         */
        private const val CHAR_DELAY = 100L
    }
}

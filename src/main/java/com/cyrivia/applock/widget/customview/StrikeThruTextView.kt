package com.cyrivia.applock.widget.customview

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view whose text is always drawn struck through, e.g. an original price.
 */
class StrikeThruTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        // Using "or" keeps flags already set, such as anti-aliasing.
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}

/*
 * Makes a single-line text view whose text scrolls sideways as a marquee when it is too long to
 * fit; each of the three constructors applies the same four settings after the superclass has read
 * any XML attributes.
 */
package com.cyrivia.applock.widget.customview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class MovableText : androidx.appcompat.widget.AppCompatTextView {
    constructor(context: Context) : super(context) {
        // The marquee only runs on a single line while the view is selected, and a repeat limit of
        // -1 makes it loop without end, so all four settings work together.
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isSingleLine = true
        marqueeRepeatLimit = -1
        isSelected = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isSingleLine = true
        marqueeRepeatLimit = -1
        isSelected = true

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isSingleLine = true
        marqueeRepeatLimit = -1
        isSelected = true
    }
}

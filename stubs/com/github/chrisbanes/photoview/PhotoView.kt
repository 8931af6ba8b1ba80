// Stands in for PhotoView (com.github.chrisbanes.photoview, not served): the image view its layouts use.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * No pinch-zoom or panning here, unlike PhotoView; it draws like a plain image view.
 */
class PhotoView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)

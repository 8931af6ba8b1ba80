/*
 * Builds a subscription plan button by inflating its layout into this ConstraintLayout and filling
 * it from XML attributes in init. Callers then set price, pricePerWeek and originalPrice, whose
 * setters write straight into the child views and toggle their visibility. Callers also register a
 * click lambda, which fires only for the inner btnSub view.
 */
package com.cyrivia.applock.widget.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyrivia.applock.R
import com.cyrivia.applock.widget.customview.StrikeThruTextView

class SubButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This init block comes before the property declarations, and their empty starting values are
     * stored without calling the setters, so no view lookup happens before inflation.
     */
    init {
        init(context, attrs)
    }

    var price: String = ""
        set(value) {
            findViewById<TextView>(R.id.tvPrice).text = value
            field = value
        }

    var pricePerWeek: String = ""
        set(value) {
            val tvPricePerWeek = findViewById<TextView>(R.id.tvPricePerWeek)
            tvPricePerWeek.text = value
            val tvBilledPlan = findViewById<TextView>(R.id.tvBilledPlan)
            // This can show tvBilledPlan again after isShowBilledPlan hid it in init, while
            // tvPricePerWeek keeps the visibility init gave it.
            tvBilledPlan.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            field = value
        }

    var originalPrice: String = ""
        set(value) {
            val tvOriginalPrice = findViewById<StrikeThruTextView>(R.id.tvOriginalPrice)
            // An empty string hides the original price view completely.
            tvOriginalPrice.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            findViewById<StrikeThruTextView>(R.id.tvOriginalPrice).text = value
            field = value
        }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.layout_sub_button, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SubButton)

        typedArray.apply {
            try {
                val plan = getString(R.styleable.SubButton_planTitle)

                // An empty title keeps whatever text the layout gives tvPlan.
                if (plan != "") {
                    findViewById<TextView>(R.id.tvPlan).text = plan
                }

                // A missing txtValue leaves the badge as the layout defines it, and an empty one
                // hides both its image and its text.
                getString(R.styleable.SubButton_txtValue)?.apply {
                    findViewById<TextView>(R.id.tvBestValue).text = this
                    findViewById<ImageView>(R.id.ivBestValue).visibility =
                        if (this.isNotEmpty()) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tvBestValue).visibility =
                        if (this.isNotEmpty()) View.VISIBLE else View.GONE
                }

                // This defaults to true, and false hides both the per-week price and the
                // billed-plan label.
                getBoolean(R.styleable.SubButton_isShowBilledPlan, true).apply {
                    findViewById<TextView>(R.id.tvPricePerWeek).visibility = if (this) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tvBilledPlan).visibility = if (this) View.VISIBLE else View.GONE
                }

                val duration = "${getString(R.styleable.SubButton_durationTime)}"
                findViewById<TextView>(R.id.tvDuration).text = duration
            } finally {
                // Recycling in finally hands the TypedArray back even if one of the lookups
                // throws.
                recycle()
            }
        }
    }

    fun setOnClickListener(func: () -> Unit) {
        findViewById<ConstraintLayout>(R.id.btnSub).setOnClickListener { func() }
    }
}

/*
 * Shows an image button that opens PremiumActivity and is hidden when BillingHelper reports the
 * user as upgraded. Visibility is decided only once, at construction, so a later upgrade does not
 * hide a button that is already built.
 */
package com.cyrivia.applock.widget.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.AppCompatImageView

import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.premium.PremiumActivity

class PremiumButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        init(attrs)
    }

    /**
     * This overload takes no arguments and plays the fade_out_shop animation, except for upgraded
     * users.
     */
    fun startAnimation() {
        if (BillingHelper.isUpgraded()) {
            return
        }
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_shop))
    }

    private fun init(attrs: AttributeSet?) {
        visibility = if (BillingHelper.isUpgraded()) View.GONE else View.VISIBLE
        setOnClickListener {
            val intent = Intent(context, PremiumActivity::class.java)
            context.startActivity(intent)
        }
    }
}

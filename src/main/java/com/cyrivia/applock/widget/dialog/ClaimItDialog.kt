/*
 * Shows a dialog that compares a current icon with a next icon and lets the user claim the next
 * one by watching a rewarded ad. onCreate sets the layout, loads both icons and wires the buttons,
 * and onStart then sizes the window. Claiming passes the activity to RewardAdsManager and closes
 * the dialog at once. onWatchAdsSuccess runs later from the ad callbacks, but only if the activity
 * is still alive.
 */
package com.cyrivia.applock.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.cyrivia.ads.reward.RewardAdsListener
import com.cyrivia.ads.reward.RewardAdsManager
import com.cyrivia.applock.R

class ClaimItDialog(
    private val activity: Activity,
    private val currentIcon: Int,
    private val nextIcon: Int,
    private val onWatchAdsSuccess: () -> Unit,
) :
    Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_claim_it)

        initView()
        handleEvents()
    }

    override fun show() {
        if (isShowing) return
        super.show()
    }

    override fun onStart() {
        super.onStart()
        // Clearing the default window background and using full width with wrapped height lets the
        // layout draw the dialog, centred on screen.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
    }

    override fun dismiss() {
        if (isShowing) {
            super.dismiss()
        }
    }

    private fun initView() {
        // Glide loads each drawable id into its view, shows the loading drawable meanwhile and
        // falls back to the app logo if loading fails.
        Glide.with(findViewById<ImageView>(R.id.ivCurrentIcon))
            .load(currentIcon)
            .placeholder(R.drawable.loading)
            .error(R.drawable.ic_logo_app_lock)
            .into(findViewById(R.id.ivCurrentIcon))

        Glide.with(findViewById<ImageView>(R.id.ivNextIcon))
            .load(nextIcon)
            .placeholder(R.drawable.loading)
            .error(R.drawable.ic_logo_app_lock)
            .into(findViewById(R.id.ivNextIcon))
    }

    private fun handleEvents() {
        findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
            dismiss()
        }

        findViewById<LinearLayout>(R.id.btnClaimIt)?.setOnClickListener {
            // The success callback runs both when the ad is closed and when it fails to load or
            // show, so the claim is granted either way; the activity check keeps it from acting on
            // a finishing screen.
            RewardAdsManager.showAds(activity, object : RewardAdsListener {
                override fun onRewardDismissed() {
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        onWatchAdsSuccess()
                    }
                }

                override fun onLoadFailOrShowFail() {
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        onWatchAdsSuccess()
                    }
                }
            }, OnUserEarnedRewardListener {

            })

            // The dialog closes right after the ad request, so the ad listener delivers the
            // result, not the dialog.
            dismiss()
        }
    }
}

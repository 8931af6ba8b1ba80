/*
 * Plays a typing text and a Lottie animation, and when the animation ends asks the shared app-open
 * ad manager to show an ad. The ad manager calls dismissAds on this activity, which registers
 * itself as the listener in onCreate, and that call leads on to the lock screen or to lock-type
 * setup.
 */
package com.cyrivia.applock.screen.welcomeback

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.hanks.htextview.typer.TyperTextView
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.open.AppOpenManager
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.utils.Settings

class WelcomeBackActivity : AppCompatActivity(), AppOpenManager.OpenAdsListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_back)

        Log.d("=======>333333333", "gotoLockScreen: ${Settings.getLockType()}")
        findViewById<TyperTextView>(com.cyrivia.ads.R.id.tvInfo).animateText(getString(R.string.txt_protect_phone_privacy))

        AdsManager.appOpenManager?.setOpenAdsListener(this)
        findViewById<LottieAnimationView>(R.id.lottieView).addAnimatorListener(object :Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // Navigation does not happen here; it waits for the ad manager to call dismissAds.
                AdsManager.appOpenManager?.showAdIfAvailable(this@WelcomeBackActivity)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

    }

    private fun gotoLockScreen() {
        // A non-empty stored lock type goes to the lock screen; otherwise the user is sent to
        // choose a lock type first.
        val intent: Intent = if (Settings.getLockType() != "") {
            Intent(this, LockScreenActivity::class.java)
                .putExtra("PACKAGE_NAME", "")
        } else {
            Intent(this, LockTypeActivity::class.java)
                .putExtra("PACKAGE_NAME", "")
        }
        startActivity(intent)
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return here.
        finishAffinity()
    }

    override fun dismissAds() {
        gotoLockScreen()
    }

}

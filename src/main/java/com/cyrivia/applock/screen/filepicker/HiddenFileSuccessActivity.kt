/*
 * Tells the user how many files were hidden, shows a native ad, and sends navigation through the
 * ad flow inherited from BaseActivity. Back and Go Home store their destination in mIntent, null
 * for back, before calling showAds. onWaitAds shows a loading overlay. onAdDismissed calls
 * gotoNextScreen, which hides the overlay and then either just finishes or starts mIntent and
 * finishes.
 */
package com.cyrivia.applock.screen.filepicker

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import com.cyrivia.applock.utils.RemoteConfig

class HiddenFileSuccessActivity : BaseActivity() {
    /**
     * Destination to open once the ad step ends; null means only close this screen.
     */
    private var mIntent: Intent?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        setContentView(R.layout.activity_hidden_file_success)

        // native ad
        val layout =
            if (RemoteConfig.isShowSmallNativeVaultSuccess)
                R.layout.gnt_small_template_view
            else R.layout.gnt_medium_template_view
        // The RemoteConfig flag picks the small or medium template, and the template is set before
        // loadNativeAds fills the view.
        findViewById<TemplateView>(R.id.myTemplate).setTemplateType(layout)
        AdsManager.loadNativeAds(
            context = this,
            nativeView = findViewById<TemplateView>(R.id.myTemplate),
            resId = R.string.applock_native_hidden_file_success_id
        )

        setUI()
        handleEvent()
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            mIntent = null
            showAds()
        }
        findViewById<ImageView>(R.id.btnGoHome).setOnClickListener {
            mIntent = Intent(this, HomeActivity::class.java)
            showAds(mIntent)
        }

        // Premium opens on top of this screen without the ad step and without finishing it.
        findViewById<ImageView>(R.id.btnGoPremium).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
    }

    private fun setUI() {
        // Count of hidden files, formatted into the title; 0 if the extra is missing.
        val hideFileSuccess = intent.getIntExtra("HIDE_FILE_SUCCESS", 0)

        findViewById<TextView>(R.id.titleSuccess).text =
            getString(R.string.txt_content_success_hidden_file_success, hideFileSuccess)
    }

    private fun gotoNextScreen() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        val nextIntent = mIntent
        if (nextIntent == null) {
            finish()
        } else {
            startActivity(nextIntent)
            finish()
        }
    }

    override fun onAdDismissed() {
        gotoNextScreen()
    }

    override fun onWaitAds() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}

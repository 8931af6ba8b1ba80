/*
 * Confirms that an app has been locked. It reads the app's name and package from the launching
 * intent, shows a message built from the name, and loads that package's icon with Glide. Both
 * buttons and the back key close the screen, and a native ad is loaded into my_template after the
 * view is set up.
 */
package com.security.applock.screen.lockstate

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.security.applock.R
import com.security.applock.utils.Utils
import kotlinx.android.synthetic.main.activity_state.*

class StateActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state)
        initView()
        handleEvent()
        Utils.loadNativeAds(this , my_template , getString(R.string.applock_native_state_screen_id))
    }

    private fun initView() {
        // If the NAME extra is missing, toString() turns the null into the text "null", and that
        // text then appears in the message.
        val appName = intent.getStringExtra("NAME").toString()
        tvInfo.text = getString(R.string.txt_locked) +" "+appName+" "+getString(R.string.txt_lock_successfully)

        val packageName = intent.getStringExtra("PACKAGE_NAME").toString()
        try {
            // An unknown package throws NameNotFoundException. The catch below only logs it, so
            // imgLogo keeps whatever the layout gave it.
            val appInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            val icon = packageManager.getApplicationIcon(appInfo)
                // Glide shows the loading drawable until the icon is ready and falls back to the
                // app logo if the load fails.
                Glide.with(this).load(icon)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_logoapp2)
                    .into(imgLogo)

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun handleEvent() {

        btnBack.setOnClickListener{
            finish()
        }
        btnContiue.setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        finish()
    }
}

/*
 * Shows a confirmation built from txt_locked, the app's name and txt_lock_successfully, with the
 * app's icon, a native ad and a grid of suggested themes. onCreate loads the ad, then initView
 * fills the views from the NAME and PACKAGE_NAME extras. handleEvent then wires the back handling
 * and the three buttons. Back and Lock more both close the screen with RESULT_OK, while Home and
 * Explore go through showAds and finish this screen.
 */
package com.cyrivia.applock.screen.lockstate

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ThemeAdapter
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import kotlinx.coroutines.launch

class StateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state)
        AdsManager.loadNativeAds(
            this,
            findViewById<TemplateView>(R.id.myTemplate),
            R.string.applock_native_state_screen_id
        )
        initView()
        handleEvent()
    }

    private fun initView() {
        // The counter goes up each time initView runs, which is once per onCreate.
        Settings.numberOfAppLockTimes++
        val name = intent.getStringExtra("NAME").toString()
        // If an extra is missing, toString gives the text "null" instead of throwing, so the
        // message and the icon lookup still go ahead.
        val packageName = intent.getStringExtra("PACKAGE_NAME").toString()
        val tvInfo = findViewById<TextView>(R.id.tvInfo)
        @SuppressLint("SetTextI18n")
        tvInfo.text = getString(R.string.txt_locked) + " " +
                name + " " +
                getString(R.string.txt_lock_successfully)


        // The logo placeholder shows while the icon loads and also stands in when loading fails.
        lifecycleScope.launch {
            Glide.with(this@StateActivity)
                .load(Utils.getIconApp(this@StateActivity, packageName))
                .placeholder(R.drawable.ic_logo_app)
                .error(R.drawable.ic_logo_app)
                .into(findViewById<ImageView>(R.id.imgLogo))
        }


        // With more than four stored apps, only the first four remote themes are offered; with 6
        // apps, for example, themes 0 to 3 are shown. With four or fewer apps, the whole list is
        // used. The four-column grid means a trimmed list fills exactly one row.
        val themes =
            if (getAppDao().getAllApp().size > 4) {
                ArrayList(RemoteConfig.themes.take(4))
            } else {
                ArrayList(RemoteConfig.themes)
            }
        val themeAdapter = ThemeAdapter(
            this, themes
        )
        findViewById<RecyclerView>(R.id.rvRecommendTheme).apply {
            layoutManager = GridLayoutManager(this@StateActivity, 4)
            adapter = themeAdapter
        }
    }

    private fun handleEvent() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The result goes back to the caller as RESULT_OK, and the Lock more button reuses
                // this same path by dispatching back.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        findViewById<ImageView>(R.id.btnHome).setOnClickListener {
            Intent(this, HomeActivity::class.java).also {
                showAds(it, isFinish = true)
            }
        }

        findViewById<LinearLayout>(R.id.btnLockMore).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<LinearLayout>(R.id.btnExplore).setOnClickListener {
            Intent(this, ThemeActivity::class.java).also {
                showAds(it, isFinish = true)
            }
        }
    }

}

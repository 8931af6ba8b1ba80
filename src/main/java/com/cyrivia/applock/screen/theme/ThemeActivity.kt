/*
 * Hosts a two-tab theme browser and routes each theme pick through an ad before opening the next
 * screen. The "IS_NOT_MY_APP" extra turns on a mode where the back button rebuilds
 * LockScreenActivity and system back is ignored. In that mode the activity also finishes once the
 * follow-up screen starts. Fragments call showIntersAds, which stores the next intent. onWaitAds
 * shows a loading overlay, and onAdDismissed hides it and launches the stored intent.
 */
package com.cyrivia.applock.screen.theme

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.view.animation.AnimationUtils
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cyrivia.ads.interstitial.AdsListener
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ViewPagerAdapter
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.theme.fragment.FeaturedFragment
import com.cyrivia.applock.screen.theme.fragment.InstalledFragment

class ThemeActivity : BaseActivity(), AdsListener {
    /**
     * Intent held between showIntersAds and onAdDismissed; each call to showIntersAds overwrites
     * it.
     */
    private var mIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {

    }

    private fun initView() {
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPagerAdapter.mFragments.add(FeaturedFragment.newInstance())
        viewPagerAdapter.mFragments.add(InstalledFragment.newInstance())
        findViewById<ViewPager>(R.id.viewPager).adapter = viewPagerAdapter
        // Titles are added in the same order as the fragments, so page 0 is Featured and page 1 is
        // Installed; the tabs are built on the next line once both lists are filled.
        viewPagerAdapter.mTitles.add(getString(R.string.txt_featured))
        viewPagerAdapter.mTitles.add(getString(R.string.txt_installed))

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
    }

    private fun handleEvent() {
        val pref = SharePref(this)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(View.OnClickListener {
            if (intent.getBooleanExtra("IS_NOT_MY_APP", false)) {
                val intent = Intent(this@ThemeActivity, LockScreenActivity::class.java)
                intent.putExtra("IS_NOT_MY_APP", true)
                intent.putExtra("PACKAGE_NAME", pref.getValueString("CURRENT_PACKAGE"))
                // Starts the lock screen in a fresh task with the package read from preferences
                // under "CURRENT_PACKAGE", and finishAffinity closes this activity along with the
                // rest of its task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finishAffinity()
            } else {
                finish()
            }
        })

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val animShake = AnimationUtils.loadAnimation(this@ThemeActivity , R.anim.shake_anim)
                tab.view.startAnimation(animShake)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    override fun handleOnBackPressed() {
        // In that mode system back does nothing, so the screen is left only through the back
        // button or a launched screen.
        if (intent.getBooleanExtra("IS_NOT_MY_APP", false)) {
            return
        }
        super.handleOnBackPressed()
    }

    /**
     * Show interstitial ads
     * intent: next activity
     *
     */
    fun showIntersAds(intent: Intent? = null) {
        mIntent = intent
        // Copies this activity's mode flag onto the next screen's intent so the mode carries
        // through.
        mIntent?.putExtra("IS_NOT_MY_APP", this.intent?.getBooleanExtra("IS_NOT_MY_APP", false))
        showAds(intent)
    }

    override fun onAdDismissed() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        startActivity(mIntent)

        // Only in that mode does this activity close behind the started screen; otherwise it stays
        // on the back stack.
        if (intent.getBooleanExtra("IS_NOT_MY_APP", false)) {
            finish()
        }
    }

    override fun onWaitAds() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

}

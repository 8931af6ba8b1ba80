/*
 * Hosts the home screen, where two tabs over a four-page pager switch between an app-lock pair of
 * lists (pages 0–1) and a theme pair (pages 2–3). Startup prepares shared state and the lock
 * service, builds the pager and tabs, then wires the buttons. The settings and search buttons go
 * through the ad flow: the button records where to go next in mIntent and mTypeAds, asks
 * AdsManager to show an ad with this activity as listener, and onAdDismissed opens that screen. A
 * search result returning OK pushes true into isUpdateListApp, which both app-list pages share.
 */
package com.security.applock.screen.home

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.security.applock.R
import com.security.applock.ads.AdsListener
import com.security.applock.ads.AdsManager
import com.security.applock.database.SharePref
import com.security.applock.screen.home.fragment.applock.AllAppFragment
import com.security.applock.screen.home.fragment.applock.LockedAppFragment
import com.security.applock.screen.home.fragment.theme.FeaturedFragment
import com.security.applock.screen.home.fragment.theme.InstalledFragment
import com.security.applock.screen.premium.PremiumActivity
import com.security.applock.screen.search.SearchActivity
import com.security.applock.screen.settings.SettingActivity
import com.security.applock.service.BackgroundManager
import com.security.applock.service.LockService
import com.security.applock.utils.Utils
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity(), AdsListener {

    // Shared with the two app-list pages; set to true when the search screen returns OK so those
    // pages can react.
    lateinit var isUpdateListApp: MutableLiveData<Boolean>
    // System.nanoTime() of the last back press that only showed the exit toast; zero before any
    // press.
    private var mExitPressTime: Long = 0
    // Screen to open once the ad is dismissed when mTypeAds is not "SEARCH".
    private var mIntent: Intent? = null
    private var mPosSelected = 0
    private lateinit var sharePref: SharePref
    // Chooses the destination in gotoNextScreen: "SEARCH" opens the search screen for a result,
    // any other value starts mIntent.
    private var mTypeAds = "SEARCH"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Utils.setLanguageForApp(this)
            setContentView(R.layout.activity_home)
            Utils.loadNativeAds(this, my_template, getString(R.string.applock_native_home_screen_id))

            // initData must run before initView, because the pager's fragments read
            // isUpdateListApp, a lateinit field that throws if read before it is set.
            initData()
            initView()
            handleEvent()
        } catch (ex: NoSuchMethodException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun initData() {
        sharePref = SharePref(this)
        isUpdateListApp = MutableLiveData<Boolean>()
        // Starts LockService only when it is not already running; the alarm below is started on
        // every create.
        if (!BackgroundManager.getInstance().init(this).isServiceRunning(LockService::class.java)) {
            BackgroundManager.getInstance().init(this).startService(LockService::class.java)
        }
        BackgroundManager.getInstance().init(this).startAlarmManager()
    }

    override fun onResume() {
        super.onResume()
        if (isShowingKeyboard()) {
            hideKeyboard()
        }
    }

    private fun initView() {
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.txt_all_app)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.txt_locked_app)))

        // Four pages but only two tabs: each tab stands for one page of the current pair, and
        // btnAppLock or btnTheme switches between pairs.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return 4
            }

            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    // Both app-list pages get the same LiveData instance, so one update reaches
                    // both.
                    0 -> AllAppFragment.newInstance(isUpdateListApp)
                    1 -> LockedAppFragment.newInstance(isUpdateListApp)
                    2 -> FeaturedFragment.newInstance()
                    else -> InstalledFragment.newInstance()
                }
            }
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Maps the page onto its tab by parity, e.g. page 3 selects tab 1 and page 2 selects
            // tab 0, after relabelling the tabs for that pair.
            override fun onPageSelected(position: Int) {
                handleSelectedTab(position)
                if (position % 2 == 0) {
                    tabLayout.selectTab(tabLayout.getTabAt(0))
                } else {
                    tabLayout.selectTab(tabLayout.getTabAt(1))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        btnPremium.startAnimation(anim)
    }

    // Uses isAcceptingText, which reports whether an input method is connected to a text field, as
    // the sign that the keyboard is up.
    private fun isShowingKeyboard(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.isAcceptingText
    }

    private fun handleEvent() {
        btnSetting.setOnClickListener {
            Utils.setTrackEvent(this, "event_click_button_setting", "event_click_button_setting")
            mIntent = Intent(this@HomeActivity, SettingActivity::class.java)
            // This intent carries no "NAME" extra, so loadAds goes straight to showAds; mTypeAds
            // becomes "" so the settings screen opens once the ad is dismissed.
            loadAds(intent = mIntent)
        }

        btnPremium.setOnClickListener {
            startActivity(Intent(this@HomeActivity, PremiumActivity::class.java))
        }

        btnSearch.setOnClickListener {
            Utils.setTrackEvent(this, "event_click_button_search", "event_click_button_search")
            // mIntent is left as it is; with mTypeAds set to "SEARCH", gotoNextScreen opens the
            // search screen instead.
            mTypeAds = "SEARCH"
            showAds()
        }

        btnAppLock.setOnClickListener {
            Utils.setTrackEvent(this, "event_click_tab_theme_at_home", "event_click_tab_theme_at_home")
            // Jumps without smooth scrolling to the first page of the app-lock pair;
            // onPageSelected may not fire if the pager is already on page 0, so the tab header is
            // updated here too.
            viewPager.setCurrentItem(0, false)
            handleSelectedTab(0)
        }

        btnTheme.setOnClickListener {
            Utils.setTrackEvent(this, "event_click_tab_app_lock_at_home", "event_click_tab_app_lock_at_home")
            viewPager.setCurrentItem(2, false)
            handleSelectedTab(2)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val anim = AnimationUtils.loadAnimation(this@HomeActivity, R.anim.shake_anim)
                tab.view.startAnimation(anim)
                // The tab picks the page within the pair now shown (0–1 or 2–3).
                viewPager.currentItem = viewPager.currentItem / 2 * 2 + tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one used in gotoSearchSreen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            isUpdateListApp.value = true
        }
    }

    override fun onBackPressed() {
        val t = System.nanoTime()
        // 2,000,000,000 ns is two seconds: a second press within that window closes all activities
        // of the task, otherwise it restarts the window and shows the toast.
        if (t - mExitPressTime < 2000000000) {
            finishAffinity()
        } else {
            mExitPressTime = t
            Toast.makeText(this, getString(R.string.txt_exit_app), Toast.LENGTH_SHORT).show()
        }
    }

    // Positions 0–1 are the app-lock pair and everything else the theme pair; the chosen side gets
    // the enabled background and white text and icon, the other the disabled background and
    // subscribe colour.
    private fun handleSelectedTab(position: Int) {
        if ((position >= 0 && position < 2)) {
            tabLayout.getTabAt(0)?.text = getString(R.string.txt_all_app)
            tabLayout.getTabAt(1)?.text = getString(R.string.txt_locked_app)

            btnAppLock.setBackgroundResource(R.drawable.bg_item_tab_main_enable)
            btnTheme.setBackgroundResource(R.drawable.bg_item_tab_main_disable)

            tvAppLock.setTextColor(Color.WHITE)
            ivAppLock.setColorFilter(Color.WHITE)

            ivTheme.setColorFilter(ContextCompat.getColor(this, R.color.color_btn_subscribe))
            tvTheme.setTextColor(ContextCompat.getColor(this, R.color.color_btn_subscribe))
        } else {
            tabLayout.getTabAt(0)?.text = getString(R.string.txt_featured)
            tabLayout.getTabAt(1)?.text = getString(R.string.txt_installed)

            btnTheme.setBackgroundResource(R.drawable.bg_item_tab_main_enable)
            btnAppLock.setBackgroundResource(R.drawable.bg_item_tab_main_disable)

            tvTheme.setTextColor(Color.WHITE)
            ivTheme.setColorFilter(Color.WHITE)

            ivAppLock.setColorFilter(ContextCompat.getColor(this, R.color.color_btn_subscribe))
            tvAppLock.setTextColor(ContextCompat.getColor(this, R.color.color_btn_subscribe))
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun gotoSearchSreen() {
        val intent = Intent(this, SearchActivity::class.java)
        startActivityForResult(intent, 1)
    }

    // Both arguments default, so mTypeAds is overwritten with "" unless a type is given; a null
    // intent does nothing beyond storing the two fields.
    fun loadAds(type: String = "", intent: Intent? = null) {
        mTypeAds = type
        Log.d("1111111111", type)
        mIntent = intent
        if (intent != null) {
            val name = intent.getStringExtra("NAME") ?: ""
            // A missing or empty "NAME" extra shows the ad at once; a named one plays the success
            // animation first and shows the ad when it ends.
            if (name.isEmpty()) {
                showAds()
            } else {
                lottieViewSuccess.visibility = View.VISIBLE
                lottieViewSuccess.playAnimation()

                // Only the first end of the success animation triggers the ad
                var isFirstThru = true
                lottieViewSuccess.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        Log.d("32323232", "onAnimationStart")
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        Log.d("32323232", "onAnimationEnd")
                        lottieViewSuccess.visibility = View.GONE
                        if (isFirstThru) {
                            isFirstThru = false
                            showAds()
                        }
                    }

                    // A cancelled animation only hides the view and shows no ad, so the pending
                    // screen is not opened.
                    override fun onAnimationCancel(animation: Animator) {
                        Log.d("32323232", "onAnimationCancel")
                        lottieViewSuccess.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
            }
        }
    }

    // Passes this activity as the AdsListener, so onWaitAds and onAdDismissed below drive the
    // loading overlay and the navigation.
    private fun showAds() {
        AdsManager.showAds(this, this)
    }

    private fun gotoNextScreen() {
        if (mTypeAds == "SEARCH") {
            gotoSearchSreen()
        } else {
            startActivity(mIntent)
        }
    }

    // Hides the loading overlay that onWaitAds showed, then opens the screen chosen by mTypeAds.
    override fun onAdDismissed() {
        layoutLoadingAds.visibility = View.GONE
        gotoNextScreen()
    }

    override fun onWaitAds() {
        layoutLoadingAds.visibility = View.VISIBLE
    }
}

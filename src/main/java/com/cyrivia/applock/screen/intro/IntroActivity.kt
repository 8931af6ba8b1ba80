/*
 * Runs a three-page onboarding pager where each page is an IntroFragment built from a slide list,
 * with a dots indicator, title and button label refreshed on every page change. The page-change
 * callback records the direction of the last move in mLastPos and mIsSwipeLeft, which onChangePage
 * reads later to keep stepping the same way. The next button and the fragment's forwarded taps
 * both advance one page until index 2, then gotoNextScreen picks the following screen and hands it
 * to showAds.
 */
package com.cyrivia.applock.screen.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.intro.fragment.IntroFragment
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class IntroActivity : BaseActivity() {
    /**
     * index of the last selected page, compared with each new index to tell the direction of the
     * move
     */
    private var mLastPos = 0
    /**
     * true after a move to a higher index, false after a move to a lower one, unchanged when the
     * same index is selected again
     */
    private var mIsSwipeLeft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        initView()
        handleEvent()
    }

    private fun initView() {
        // pager positions index this list directly, so it must hold at least as many entries as
        // getItemCount returns or createFragment throws IndexOutOfBoundsException
        val mIntro = listOf(
            Intro(R.drawable.logo_intro_2, R.string.txt_title_intro_2),
            Intro(R.drawable.logo_intro_2, R.string.txt_title_intro_2),
            Intro(R.drawable.logo_intro_3, R.string.txt_title_intro_3),
        )

        IntroViewPager(this, mIntro)
        findViewById<ViewPager2>(R.id.vpImageIntro).setUserInputEnabled(true)

        // each page gets its own fragment, created from the slide at its position together with
        // that position, which the fragment uses to choose its layout
        findViewById<ViewPager2>(R.id.vpImageIntro).adapter =
            object : FragmentStateAdapter(this@IntroActivity) {
                override fun getItemCount(): Int {
                    // fixed count of three, which must stay in step with mIntro and with the
                    // hard-coded index 2 checks in nextPage and the button listener
                    return 3
                }

                override fun createFragment(position: Int): Fragment {
                    return IntroFragment.newInstance(
                        mIntro[position],
                        position
                    )
                }
            }

        val indicator = findViewById<DotsIndicator>(R.id.dotIndicator)
        val pager = findViewById<ViewPager2>(R.id.vpImageIntro)
        // binds the dots to the pager so they follow the selected page
        indicator.setViewPager2(pager)

        findViewById<ViewPager2>(R.id.vpImageIntro)
            .registerOnPageChangeCallback(object : OnPageChangeCallback() {
                // example: moving from 0 to 1 sets mIsSwipeLeft true, moving from 2 to 1 sets it
                // false
                override fun onPageSelected(position: Int) {
                    if (mLastPos < position) {
                        mIsSwipeLeft = true
                    } else if (mLastPos > position) {
                        mIsSwipeLeft = false
                    }
                    mLastPos = position

                    findViewById<TextView>(R.id.tvTitleIntro).text =
                        getString(mIntro[position].title)

                    // only the last index (2 with three slides) gets the start label, every other
                    // page gets next
                    val nextButtonText =
                        if (position == mIntro.size - 1) R.string.txt_start else R.string.txt_next
                    findViewById<TextView>(R.id.btnNext).setText(nextButtonText)

                    // the dots are hidden on index 1 only, the page whose fragment shows a
                    // full-screen native ad
                    findViewById<DotsIndicator>(R.id.dotIndicator).visibility =
                        if (position != 1) View.VISIBLE else View.GONE
                }
            })
    }

    /**
     * called from the fragment's full-screen ad nextAction on page 1; arriving from page 0 it goes
     * on to 2, arriving from page 2 it goes back to 0
     */
    fun onChangePage() {
        if (mIsSwipeLeft) {
            findViewById<ViewPager2>(R.id.vpImageIntro).currentItem =
                findViewById<ViewPager2>(R.id.vpImageIntro).currentItem + 1
        } else {
            findViewById<ViewPager2>(R.id.vpImageIntro).currentItem =
                findViewById<ViewPager2>(R.id.vpImageIntro).currentItem - 1
        }
    }

    /**
     * entry point for the fragment's buttons, with the same rule as the btnNext listener: indices
     * 0 and 1 advance, index 2 leaves the intro
     */
    fun nextPage() {
        if (findViewById<ViewPager2>(R.id.vpImageIntro).currentItem < 2) {
            findViewById<ViewPager2>(R.id.vpImageIntro).currentItem =
                findViewById<ViewPager2>(R.id.vpImageIntro).currentItem + 1
        } else {
            gotoNextScreen()
        }
    }

    private fun gotoNextScreen() {
        // a RemoteConfig flag chooses between the premium screen, flagged with FROM_SCREEN true,
        // and the lock type setup
        val intent: Intent = if (RemoteConfig.isShowPremiumBeforeSetupLock) {
            Intent(this, PremiumActivity::class.java)
                .putExtra("FROM_SCREEN", true)
        } else {
            Intent(this, LockTypeActivity::class.java)
        }
        // the chosen intent goes through showAds with isFinish = true rather than being started
        // directly
        showAds(intent, isFinish = true)
    }

    private fun handleEvent() {
        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            if (findViewById<ViewPager2>(R.id.vpImageIntro).currentItem < 2) {
                findViewById<ViewPager2>(R.id.vpImageIntro).currentItem =
                    findViewById<ViewPager2>(R.id.vpImageIntro).currentItem + 1
            } else {
                gotoNextScreen()
            }
        }

        // advances one page, then swaps this button for the native ad template and the next button
        findViewById<TextView>(R.id.btnNextPage).setOnClickListener {
            findViewById<ViewPager2>(R.id.vpImageIntro).currentItem =
                findViewById<ViewPager2>(R.id.vpImageIntro).currentItem + 1
            findViewById<TextView>(R.id.btnNextPage).visibility = View.GONE
            findViewById<TemplateView>(R.id.myTemplate).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnNext).visibility = View.VISIBLE
        }
    }
}

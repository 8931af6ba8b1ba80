/*
 * Shows a preview of one theme and, when the apply button is pressed, stores the theme if needed,
 * makes it the current theme and restarts the app's flow. onCreate calls initData, initView and
 * handleEvent in that order. initView reads themeDao, which initData creates. handleEvent's
 * listeners use mCurTheme, which initView sets. Applying ends in handleApplyStyleSuccess, which
 * starts either the lock screen or home as a new task and clears the back stack.
 */
package com.cyrivia.applock.screen.applystyle

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.applock.R
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.dao.ThemeDao
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.applystyle.fragment.StyleFragment
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.widget.dialog.ClaimItDialog
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import io.supercharge.shimmerlayout.ShimmerLayout

/**
 * Previews a theme and either applies it directly or downloads its banner and background first.
 * A premium theme is claimed through a reward ad before it applies.
 */
class ApplyStyleActivity : BaseActivity() {
    /**
     * Set from the intent. When true, the background preview loads from the theme's remote urlBg
     * rather than from getBgTheme.
     */
    private var isDownloadTheme = false
    private var isThemePremium = false
    /**
     * Folder under the app's external files directory, ending in "/AppLock/". Downloaded theme
     * images are written here.
     */
    private lateinit var mPath: String
    private lateinit var sharePref: SharePref
    private lateinit var themeDao: ThemeDao
    private lateinit var mCurTheme: Theme
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_style)
        // Order matters: initView needs themeDao from initData, and handleEvent needs mCurTheme
        // from initView.
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        sharePref = SharePref(this)
        themeDao = ThemeDatabase.getInstance(this).themeDao()
        mPath = StringBuilder().append(getExternalFilesDir(null)?.absoluteFile?.absolutePath).append("/AppLock/").toString()
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // The !! makes a missing THEME extra throw here, before any view is set up.
        mCurTheme = intent.getParcelableExtra(Constants.THEME)!!
        isDownloadTheme = intent.getBooleanExtra(Constants.IS_DOWNLOAD_THEME, false)
        isThemePremium = intent.getBooleanExtra(Constants.IS_THEME_PREMIUM, false)
        val url = if (isDownloadTheme) {
            mCurTheme.urlBg
        } else {
            mCurTheme.getBgTheme(this)
        }
        // Glide loads into a CustomTarget so the drawable becomes the layout's background instead
        // of an ImageView's content. onLoadCleared does nothing, so the last background stays in
        // place.
        Glide.with(this)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

            })

        // The when branches are checked in order, so "applied" wins over the others. For example,
        // a premium theme that is already current shows txt_applied, not the claim text.
        findViewById<TextView>(R.id.tvApply).text = getString(
            when {
                Settings.currentThemeId == mCurTheme.id -> R.string.txt_applied
                isThemePremium -> R.string.txt_claim_it_to_apply
                themeDao.isExistTheme(mCurTheme.id) -> R.string.txt_apply
                else -> R.string.txt_download_and_apply
            }
        )

        // There is a single preview page, a StyleFragment built from the theme's contentColor, so
        // the dot indicator shows one dot.
        findViewById<ViewPager2>(R.id.viewPager).adapter = object :
            FragmentStateAdapter(this) {
            override fun getItemCount() = 1

            override fun createFragment(position: Int): Fragment {
                return StyleFragment(mCurTheme.contentColor)
            }
        }
        findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
        findViewById<SpringDotsIndicator>(R.id.dotIndicator).setViewPager2(findViewById<ViewPager2>(R.id.viewPager))
    }

    /**
     * Saves the theme id as current in Settings and shows a toast before leaving. Both target
     * activities start in a fresh task, so this screen is dropped.
     */
    private fun handleApplyStyleSuccess() {
        Settings.currentThemeId = mCurTheme.id
        showNotice(getString(R.string.txt_apply_successfully))

        // When this screen was reached from outside the app, control goes back to the lock screen
        // for the package name saved under CURRENT_PACKAGE.
        if (intent.getBooleanExtra(Constants.IS_NOT_MY_APP, false)) {
            val intent = Intent(this, LockScreenActivity::class.java)
            intent.putExtra("IS_NOT_MY_APP", true)
            intent.putExtra("PACKAGE_NAME", sharePref.getValueString("CURRENT_PACKAGE"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    private fun showNotice(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A theme not in the database is downloaded (banner and background) and stored first.
     */
    private fun applyStyle() {
        val id = mCurTheme.id
        // Only a theme not yet in the database is downloaded and inserted, so applying a stored
        // theme again skips both downloads. Files are named by id, e.g. id 7 gives
        // banner_theme_7.png and bg_theme_7.png in mPath.
        if (!themeDao.isExistTheme(id)) {
            Utils.downloadImage("banner_theme_$id.png", mPath, mCurTheme.urlBanner)
            Utils.downloadImage("bg_theme_$id.png", mPath, mCurTheme.urlBg)
            themeDao.insert(mCurTheme)
        }
        handleApplyStyleSuccess()
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // Every click logs a tracking event. A premium theme reaches applyStyle only through the
        // ClaimItDialog callback, while a free theme applies at once.
        findViewById<ShimmerLayout>(R.id.btnApply).setOnClickListener {
            Utils.setTrackEvent(this, "event_click_apply_style_theme")
            if (isThemePremium) {
                ClaimItDialog(this, R.drawable.ic_theme, R.drawable.ic_unlock_theme) {
                    applyStyle()
                }.show()
            } else {
                applyStyle()
            }
        }
    }
}

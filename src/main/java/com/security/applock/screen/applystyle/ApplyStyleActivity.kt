package com.security.applock.screen.applystyle

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.security.applock.R
import com.security.applock.database.SharePref
import com.security.applock.database.model.Theme
import com.security.applock.screen.BaseActivity
import com.security.applock.screen.applystyle.fragment.StyleFragment
import com.security.applock.screen.home.HomeActivity
import com.security.applock.screen.lockscreen.LockScreenActivity
import com.security.applock.utils.Constants
import com.security.applock.utils.Utils
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import io.supercharge.shimmerlayout.ShimmerLayout

/**
 * Previews a theme and either applies it directly or downloads its banner and background first.
 */
class ApplyStyleActivity : AppCompatActivity() {
    private var isDownloadTheme = false
    private var mIsFirstThru = false
    private lateinit var mPath: String
    private lateinit var sharePref: SharePref
    private lateinit var mCurTheme: Theme
    private lateinit var progressDialog: Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_style)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        sharePref = SharePref(this)
        // Downloaded theme images go to an AppLock folder under app-specific external storage; if
        // that storage is unavailable the path becomes "null/AppLock/".
        mPath = StringBuilder().append(getExternalFilesDir(null)?.absoluteFile?.absolutePath).append("/AppLock/").toString()
        progressDialog = Utils.onCreateProgressDialog(this)
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // toString on a missing extra yields the text "null" rather than null.
        val urlBanner = intent.getStringExtra("URL_BANNER").toString()
        val color = intent.getStringExtra("COLOR").toString()
        val id = intent.getIntExtra("ID", 4)
        isDownloadTheme = intent.getBooleanExtra("IS_DOWNLOAD_THEME", false)
        val theme = Theme(id, urlBanner, color)
        mCurTheme = theme
        // Themes not yet on the device are previewed from the remote background; others resolve
        // through getBgTheme.
        val url = if (isDownloadTheme) {
            "https://assets.example/files/theme/theme$id/bg_theme_$id.png"
        } else {
            theme.getBgTheme(this)
        }
        Log.d("5556666", "$urlBanner $url")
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

        // A theme counts as downloaded when its id is in the saved LIST_THEME list.
        if (isExistTheme(mCurTheme.id)) {
            findViewById<CardView>(R.id.cvApply).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.color_blue
                )
            )
            findViewById<TextView>(R.id.tvApply).text = getString(R.string.txt_applied)
            findViewById<TextView>(R.id.tvApply).setTextColor(Color.WHITE)
        } else {
            findViewById<TextView>(R.id.tvApply).text =
                getString(R.string.txt_download_and_apply)
        }

        findViewById<ViewPager2>(R.id.viewPager).adapter = object :
            FragmentStateAdapter(this) {
            override fun getItemCount() = 2

            override fun createFragment(position: Int): Fragment {
                return if (position == 0) {
                    StyleFragment("PIN_CODE", color)
                } else {
                    StyleFragment("PATTERN", color)
                }
            }
        }
        findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
        findViewById<SpringDotsIndicator>(R.id.dotIndicator).attachTo(findViewById<ViewPager2>(R.id.viewPager))
    }

    /**
     * Each call starts an independent asynchronous download; completion order between calls is not
     * fixed.
     */
    fun downloadImage(fileName: String, dirPath: String, url: String) {
        Log.d("999999999999", "path=$url")
        AndroidNetworking.download(url, dirPath, fileName)
            .build()
            .startDownload(object :
                DownloadListener {
                override fun onDownloadComplete() {
                    Log.d("99999999999999", "download success!!")
                    try {
                        // Banner and background are downloaded separately; apply only after the second one finishes
                        if (!mIsFirstThru) {
                            mIsFirstThru = true
                        } else {
                            progressDialog.dismiss()
                            // The theme goes to the front of the shared list before that list is
                            // persisted, so a later isExistTheme finds it.
                            BaseActivity.mLocalThemes.add(0, mCurTheme)
                            sharePref.saveArrayList("LIST_THEME", BaseActivity.mLocalThemes)
                            handleApplyStyleSuccess()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                // The progress dialog stays open on failure, and one failed file leaves the pair
                // count short, so apply never runs.
                override fun onError(anError: ANError?) {
                    Log.d("99999999999", "download fail!!")
                    showNotice(getString(R.string.txt_something_went_wrong))
                }
            })
    }

    /**
     * Saves the chosen theme, then starts a fresh task, either back to the lock screen for the app
     * being locked or to home.
     */
    private fun handleApplyStyleSuccess() {
        sharePref.setCurrentTheme("CURRENT_THEME", mCurTheme)
        showNotice(getString(R.string.txt_apply_successfully))

        if (Constants.IS_LOCKING_OTHER_APP) {
            val intent = Intent(this, LockScreenActivity::class.java)
            intent.putExtra("IS_NOT_MY_APP", true)
            intent.putExtra("PACKAGE_NAME", sharePref.getValueString("CURRENT_PACKAGE"))
            // NEW_TASK with CLEAR_TASK drops this activity and the rest of the back stack.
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

    private fun isExistTheme(id: Int): Boolean {
        // A null or empty saved list is treated as no themes downloaded.
        val themes = sharePref.getArrayList("LIST_THEME")
        if (themes != null) {
            for (theme in themes) {
                if (theme != null) {
                    if (theme.id == id) {
                        return true
                    }
                }
            }
        }

        return false
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<ShimmerLayout>(R.id.btnApply).setOnClickListener {
            Utils.setTrackEvent(this, "event_click_apply_style_theme", "event_click_apply_style_theme")
            try {

                val id = mCurTheme.id

                // Both files must complete before apply; the second completion in downloadImage
                // triggers it.
                if (!isExistTheme(mCurTheme.id)) {
                    progressDialog.show()
                    downloadImage(
                        "banner_theme_$id.png",
                        mPath,
                        mCurTheme.urlBanner
                    )

                    downloadImage(
                        "bg_theme_$id.png",
                        mPath,
                        "https://assets.example/files/theme/theme$id/bg_theme_$id.png"
                    )
                } else {
                    handleApplyStyleSuccess()
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}

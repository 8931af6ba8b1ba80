/*
 * Shows a screen for choosing apps to lock, with an all-apps page and a locked-apps page in two
 * tabs of a ViewPager2. onCreate loads a native ad, then builds the pages, tabs and click
 * handlers, and shows a tip popup. The all-apps fragment is kept in mAllAppFragment so the search
 * button, the lock button and the activity result callback all act on the page the user sees.
 * Going back or opening search stores the target intent in mIntent and calls showAds. The
 * openNextScreen override launches that stored intent through startActivityResult.
 */
package com.cyrivia.applock.screen.concern

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.applyDim
import com.cyrivia.applock.extension.clearDim
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.showNotice
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.applock.fragment.AllAppFragment
import com.cyrivia.applock.screen.applock.fragment.AppLockedFragment
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.search.SearchActivity
import com.cyrivia.applock.utils.RemoteConfig
import kotlinx.coroutines.cancel

class ConcernAppActivity : BaseActivity() {
    /**
     * Holds the next screen's intent for openNextScreen. The back handler and the search handler
     * each overwrite it before calling showAds.
     */
    private var mIntent: Intent? = null
    var mAllAppFragment: AllAppFragment? = null
    private var isUpdateHomeData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concern_app)

        AdsManager.loadNativeAds(
            this,
            findViewById(R.id.myTemplate),
            R.string.applock_native_concern_app_id
        )

        initData()
        initView()
        handleEvents()
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }

    /**
     * Fills the lock button label from txt_lock_format; a count of 3 gives that format with 3 in
     * place. initView starts it at 0, and it is public so code outside this class can update the
     * count.
     */
    fun setTextLock(count: Int) {
        val txtLock = findViewById<TextView>(R.id.btnLock)
        val s = String.format(
            this.getString(R.string.txt_lock_format),
            count
        )
        txtLock.text = s
    }

    private fun initData() {
    }

    private fun initView() {
        setTextLock(0)
        // A limit of 6 over only 2 pages keeps both pages alive. With swiping off, pages change
        // only through the tabs.
        findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = 6
        findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false
        // A recreated activity takes back the page the system restored under the adapter's tag.
        mAllAppFragment = supportFragmentManager.findFragmentByTag("f0") as? AllAppFragment ?: AllAppFragment.newInstance()
        // Page 0 returns the shared instance, so mAllAppFragment is the fragment on screen. Page 1
        // gets a new locked-apps fragment each time it is created.
        val adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) =
                if (position == 0) mAllAppFragment!!
                else AppLockedFragment.newInstance()
        }

        findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        // Tab 0 gets the unlocked title; every other position gets the locked title.
        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.viewPager))
        { tab, position ->
            if (position == 0) {
                tab.setText(R.string.txt_unlocked_new)
            } else {
                tab.setText(R.string.txt_locked2)
            }

        }.attach()

        showTipLockApp()
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. Only a RESULT_OK reply that carries a PACKAGE_NAME string
     * list reaches reloadData; any other reply is ignored.
     */
    private val startActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                if (it.data != null) {
                    val pkgName =
                        it.data?.getStringArrayListExtra("PACKAGE_NAME")
                            ?: return@registerForActivityResult
                    reloadData(pkgName)
                }
            }
        }

    /**
     * Asks the all-apps page to lock the returned packages; does nothing when no fragment is set.
     */
    private fun reloadData(pkgName: ArrayList<String>) {
        isUpdateHomeData = true
        mAllAppFragment?.lockAppView(pkgName)
    }

    private fun handleEvents() {
        // The back icon goes through the dispatcher, so it runs the same callback as the system
        // back action.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // This enabled callback catches back presses and sends them to HomeActivity through
        // showAds, so the activity does not simply finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                mIntent = Intent(this@ConcernAppActivity, HomeActivity::class.java)
                showAds(mIntent!!, false, true)

            }
        })

        findViewById<LinearLayout>(R.id.layoutSearch).setOnClickListener {
            if (mAllAppFragment != null) {
                // Search opens only while the selected count is below the remote limit. For
                // example, with a limit of 3 and 3 apps selected, the txt_only_lock notice is
                // shown instead.
                if (mAllAppFragment!!.selectedApps < RemoteConfig.numberOfAppLockInFirstSession) {
                    val intent = Intent(this@ConcernAppActivity, SearchActivity::class.java)
                    intent.putExtra("FROM_CONCERN_SCREEN", true)
                    mIntent = intent
                    showAds(intent)
                } else {
                    val text =
                        this.getString(
                            R.string.txt_only_lock,
                            RemoteConfig.numberOfAppLockInFirstSession
                        )
                    this.showNotice(text)
                }
            }
        }

        findViewById<TextView>(R.id.btnLock)
            .setOnClickListener {
                // Locks the chosen apps, then triggers back, so the back callback opens
                // HomeActivity.
                mAllAppFragment?.lockListApp()
                onBackPressedDispatcher.onBackPressed()
            }
    }

    private fun showTipLockApp() {
        val list = ArrayList(
            getAppDao().getAllApp()
        )
        val lisTip = arrayListOf("com.facebook.katana", "com.ss.android.ugc.trill")

        // Picks the first stored app whose package is in lisTip, or else a random stored app. If
        // no apps are stored, it returns and no tip is shown.
        val randomApp = list.firstOrNull { lisTip.contains(it.packageName) } ?: if (list.isEmpty()) {
            return
        } else {
            list.random()
        }

        // Posting waits until the search bar is laid out, so the popup can anchor below it.
        findViewById<LinearLayout>(R.id.layoutSearch).post {
            val view = layoutInflater.inflate(R.layout.dialog_guide_lock_app, null)
            val window = PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            // Skips the popup if the activity is finishing or destroyed by the time the post runs.
            if (!this@ConcernAppActivity.isFinishing && !this@ConcernAppActivity.isDestroyed) {
                window.showAsDropDown(findViewById(R.id.layoutSearch))
                val container = ((this@ConcernAppActivity.window.decorView.rootView) as ViewGroup)

                try {
                    // An empty package name uses the loading drawable. If the package is not
                    // found, the icon stays unset but the name is still shown.
                    val icon = if (randomApp.packageName != "") {
                        view.context.packageManager.getApplicationIcon(
                            randomApp.packageName
                        )
                    } else {
                        view.context.getDrawable(R.drawable.loading)
                    }
                    view.findViewById<ImageView>(R.id.ivIconApp).setImageDrawable(icon)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                view.findViewById<TextView>(R.id.tvAppName).text = randomApp.name

                view.findViewById<ConstraintLayout>(R.id.layoutRoot).setOnClickListener {
                    window.dismiss()
                }
                // Dims the whole window while the tip is up. Tapping layoutRoot dismisses the
                // popup, and the dismiss listener clears the dim.
                container.applyDim(0.7f)

                window.setOnDismissListener {
                    container.clearDim()
                }
            }
        }
    }

    override fun openNextScreen() {
        // The local copy allows a smart cast; if no intent is stored, nothing is launched.
        val mIntent = this.mIntent
        if (mIntent != null) {
            startActivityResult.launch(mIntent)
        }
    }
}

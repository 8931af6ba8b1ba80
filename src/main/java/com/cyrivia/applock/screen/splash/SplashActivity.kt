/*
 * Splash screen that counts app opens, plays the icon animation and starts two jobs. The first is
 * a background refresh of the stored list of launchable apps. The second is the callback given to
 * loadDataAndShowAds, which runs an update-version check whose completion shows the splash
 * interstitial. gotoNextScreen runs only from onAdDismissed; it routes to language selection,
 * lock-type setup or the lock screen and finishes this activity.
 */
package com.cyrivia.applock.screen.splash

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.cardview.widget.CardView
import com.cyrivia.ads.extensions.showUpdateVersionDialog
import com.cyrivia.ads.interstitial.InterstitialAdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.getMSharePre
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val mSharePre = getMSharePre(this)
        mSharePre.timesOpenApp += 1 // This one counts how many times the user has opened the app

        val animation = AnimationUtils.loadAnimation(this, R.anim.animation_drop_down_scale_up2)
        findViewById<CardView>(R.id.imgIcon).startAnimation(animation)

        initData()
    }

    private fun loadAppList() {
        // Runs on Dispatchers.IO in a new scope not bound to the activity's lifecycle, so the job
        // keeps running after the activity finishes.
        CoroutineScope(Dispatchers.IO).launch {
            val items = mutableListOf<App>()
            val installedApplications: List<ApplicationInfo> =
                packageManager.getInstalledApplications(PackageManager.GET_GIDS)

            // Keeps only packages that have a launch intent and skips this app's own package.
            installedApplications.map {
                if (packageManager.getLaunchIntentForPackage(it.packageName) != null) {
                    if (it.packageName != packageName) {
                        val app = Utils.getInfoApp(it, this@SplashActivity)
                        // Marks preinstalled system apps that have never been updated; updated
                        // system apps stay non-system.
                        if ((it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 && (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                            app.isSystem = true
                        }
                        items.add(app)
                    }
                }
            }
            // Compares the package names, so a swapped app with the same total still updates the
            // list: new apps are added and removed ones go.
            val stored = getAppDao().getAllSearchApp()
            val installed = items.map { it.packageName }.toSet()
            if (installed != stored.map { it.packageName }.toSet()) {
                // When the sets differ, every current app is written with insertAll, then each
                // stored row whose package is no longer installed is deleted one at a time.
                getAppDao().insertAll(items)
                stored.filter { it.packageName !in installed }.forEach { getAppDao().delete(it) }
            }
        }
    }

    private fun initData() {
        // Resets the home counter before the app list and remote data start loading.
        HomeActivity.homeCount = 0
        loadAppList()
        loadDataAndShowAds {
            this.showUpdateVersionDialog(
                requestCode = 9402,
                onCompleted = {
                    showAds()
                }
            )
        }
    }

    fun showAds() {
        InterstitialAdsManager.showSplashAds(this, this)
    }

    /**
     * Back closes the whole task instead of returning to a previous screen.
     */
    override fun handleOnBackPressed() {
        finishAffinity()
    }

    private fun gotoNextScreen() {
        // If no language is set, the user goes to LanguageActivity. Otherwise a non-empty lockType
        // opens the lock screen and an empty one opens lock-type setup.
        val intent: Intent = if (Utils.isLanguageSet(this)) {
            if (Settings.lockType != "") {
                Intent(this, LockScreenActivity::class.java)
            } else {
                Intent(this, LockTypeActivity::class.java)
            }
        } else {
            Intent(this, LanguageActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes the splash from the back stack.
        finish()
    }

    override fun onWaitAds() {}

    /**
     * The next screen is reached only through this callback.
     */
    override fun onAdDismissed() {
        gotoNextScreen()
    }
}

/*
 * Shows a list of language rows with flags, saves the one the user ticks, and then opens the next
 * screen. onCreate loads a native ad, then initData builds the list and the selected index
 * mPosCheck, then handleEvents wires the tick button. Adapter clicks come back through
 * onItemLanguageClick, which moves mPosCheck. The tick handler saves the choice at mPosCheck. It
 * then routes on the FROM_SETTING extra and on the saved RECOVERY_PASSWORD and LOCK_TYPE values.
 */
package com.security.applock.screen.language

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.security.applock.R
import com.security.applock.adapter.LanguageAdapter
import com.security.applock.database.SharePref
import com.security.applock.screen.forgotpass.RecoveryPasscodeActivity
import com.security.applock.screen.home.HomeActivity
import com.security.applock.screen.language.model.Country
import com.security.applock.screen.lockscreen.LockScreenActivity
import com.security.applock.screen.locktype.LockTypeActivity
import com.security.applock.screen.splash.SplashActivity
import com.security.applock.utils.Constants
import com.security.applock.utils.Utils
import java.util.Locale

class LanguageActivity : AppCompatActivity(), LanguageAdapter.OnItemLanguageListener {
    private lateinit var sharePref: SharePref
    private val mIOSCountry: List<String> =
        listOf("en", "es", "fr", "hi", "vi", "pt", "de", "it", "ja", "ar", "iw", "ko", "nl")
    private lateinit var mItemLanguageAdapter: LanguageAdapter
    private lateinit var mLanguages: ArrayList<Country>
    /**
     * Index into mLanguages of the highlighted row, in the displayed order after reordering; -1
     * when nothing matches.
     */
    var mPosCheck: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        // Sets a static flag on SplashActivity before loadAds issues the native ad request.
        SplashActivity.IS_READY_SHOW_ADS = true
        loadAds()
        // initData must run before any adapter click, because onItemLanguageClick uses
        // mItemLanguageAdapter and the tick handler reads mLanguages and sharePref.
        initData()
        handleEvents()
    }

    private fun loadAds() {
        Utils.loadNativeAds(
            this, findViewById(R.id.my_template), getString(R.string.applock_native_language_id)
        )
    }

    override fun onItemLanguageClick(position: Int) {
        Log.d("111222222", "$position   $mPosCheck")
        // A full notifyDataSetChanged redraws both the previously checked row and the new one.
        mPosCheck = position
        mItemLanguageAdapter.notifyDataSetChanged()
    }

    private fun initData() {
        sharePref = SharePref(this)
        mLanguages = ArrayList()
        mLanguages.add(Country(R.drawable.ic_flag_english, getString(R.string.english), "en"))
        mLanguages.add(Country(R.drawable.ic_flag_spain, getString(R.string.spain), "es"))
        mLanguages.add(Country(R.drawable.ic_flag_france, getString(R.string.french), "fr"))
        mLanguages.add(Country(R.drawable.ic_flag_india, getString(R.string.india), "hi"))
        mLanguages.add(Country(R.drawable.ic_flag_vietnam, getString(R.string.vietnamese), "vi"))
        mLanguages.add(Country(R.drawable.ic_flag_portugal, getString(R.string.portugal), "pt"))
        mLanguages.add(Country(R.drawable.ic_flag_italy, getString(R.string.italy), "it"))
        mLanguages.add(Country(R.drawable.ic_flag_uae, getString(R.string.uae), "ar"))
        mLanguages.add(Country(R.drawable.ic_flag_thailand, getString(R.string.thailand), "th"))
        mLanguages.add(Country(R.drawable.ic_flag_turkey, getString(R.string.turkish), "tr"))
        mLanguages.add(Country(R.drawable.ic_flag_indonesia, getString(R.string.indonesia), "in"))
        mLanguages.add(Country(R.drawable.ic_flag_philippin, getString(R.string.phillipin), "fil"))
        // move the device language to the third place, unless it is English
        val country = mLanguages.firstOrNull { it.locale == Locale.getDefault().language }
        // For example, a device language of "vi" at index 4 is moved to index 2, giving en, es,
        // vi, fr, hi. A language outside the list, or "en", leaves the order unchanged.
        if (country != null) {
            Log.d("113333", country.locale)
            if (country.locale != "en") {
                mLanguages.remove(country)
                mLanguages.add(2, country)
            }
        }
        // This is computed after the reordering above so the index matches the displayed position.
        mPosCheck = mLanguages.indexOfFirst { it.locale == Utils.getLanguageCode(applicationContext) }
        Log.d("23333333", mPosCheck.toString())
        mItemLanguageAdapter = LanguageAdapter(this, mLanguages,this)
        findViewById<RecyclerView>(R.id.rvLanguage).adapter = mItemLanguageAdapter
    }


    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnTickLanguage).setOnClickListener {
            // mPosCheck is -1 when the saved code matches no list entry (mIOSCountry also holds
            // codes like "de" or "ja" that the list lacks), so the tick does nothing until a row
            // is chosen.
            if (mPosCheck < 0) return@setOnClickListener
            // Stores the flag icon, the language-set mark and the locale code of the ticked row.
            Utils.setCurrentFlag(mLanguages[mPosCheck].icon, this)
            Utils.markLanguageSet(this)
            Utils.setLanguageCode(mLanguages[mPosCheck].locale, this)

            // When opened from settings, this returns to HomeActivity and finishes itself instead
            // of following the first-run flow below.
            if (intent.getBooleanExtra("FROM_SETTING", false)) {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else {
                val recoveryPassword = sharePref.getValueString("RECOVERY_PASSWORD")
                // An empty stored string counts as unset, so a recovery password has to exist
                // before the lock screen or lock type screens are reached.
                if (recoveryPassword.isNotEmpty()) {
                    val mLockType = sharePref.getValueString("LOCK_TYPE")
                    if (mLockType.isNotEmpty()) {
                        val intent = Intent(this, LockScreenActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
                        // return to this screen.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("PACKAGE_NAME", "")
                        // The lock screen starts with an empty PACKAGE_NAME, and the shared
                        // IS_LOCKING_OTHER_APP flag is cleared first.
                        Constants.IS_LOCKING_OTHER_APP = false
                        startActivity(intent)
                    } else {
                        // A recovery password exists but no lock type is saved yet, so the user
                        // picks one next.
                        val intent = Intent(this, LockTypeActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                } else {
                    // No recovery password is saved, so the recovery passcode screen comes first.
                    val intent = Intent(this, RecoveryPasscodeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }
}

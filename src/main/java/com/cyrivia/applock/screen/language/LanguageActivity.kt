/*
 * Lets the user pick an app language from a fixed list, then saves the choice and opens the next
 * screen. onCreate chooses a layout, starts a native ad load, builds the list and its adapter, and
 * wires the click handlers. The llLoading view acts as a gate: taps on the list are ignored until
 * the first ad load's callback hides it. A tap stores the row index in mPosCheck, and
 * gotoNextScreen reads it to save the flag and locale code and to pick the destination.
 */
package com.cyrivia.applock.screen.language

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.extensions.changeStatusBarColor
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.adapter.LanguageAdapter
import com.cyrivia.applock.adapter.LanguageAdapter.OnItemLanguageListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.intro.IntroActivity
import com.cyrivia.applock.screen.language.model.Country
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import java.util.Locale

class LanguageActivity : BaseActivity(), OnItemLanguageListener {
    /**
     * -1 means no row has been chosen yet; onItemLanguageClick sets it, and gotoNextScreen uses it
     * as an index into mLanguages.
     */
    var mPosCheck = -1
    private lateinit var mLanguages: ArrayList<Country>
    private lateinit var mItemLanguageAdapter: LanguageAdapter
    private lateinit var sharePref: SharePref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Modes 1 and 2 pick alternate layouts, and any other value falls back to the default one;
        // mode 2 also recolors the status bar before the layout is inflated.
        when (RemoteConfig.languageMode) {
            1 -> setContentView(R.layout.activity_language_1)
            2 -> {
                changeStatusBarColor(R.color.color_language_new)
                setContentView(R.layout.activity_language_2)
            }
            else -> setContentView(R.layout.activity_language)
        }

        loadNativeAds()
        initData()
        initView()
        handleEvents()

    }

    private fun loadNativeAds() {
        val templateView = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadLanguageNativeAds(this, templateView,
            R.string.applock_native_language_id_1_1,
            AdsManager.isShowNativeLanguageAds, {
                // Hiding llLoading here is what lets onItemLanguageClick accept taps.
                findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
            }, RemoteConfig.languageMode)
    }

    private fun initView() {

    }

    override fun onItemLanguageClick(position: Int) {
        val llLoading = findViewById<LinearLayout>(R.id.llLoading)
        // While llLoading is still visible, a tap records no selection and reloads no ad.
        if (llLoading.visibility == View.GONE) {
            Utils.setTrackEvent(this, "event_click_choose_language_selected_box")
            mPosCheck = position
            mItemLanguageAdapter.notifyDataSetChanged()
            // findViewById returns null when the current layout has no such view, and the ?. then
            // skips the change, so one handler serves every layout variant.
            findViewById<ImageView>(R.id.btnTickLanguage)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNext)?.visibility = View.VISIBLE
            val templateView = findViewById<TemplateView>(R.id.myTemplate)
            // Each accepted tap reloads the ad with a second ad unit id and passes no callback, so
            // llLoading is left as it is.
            AdsManager.loadLanguageNativeAds(this, templateView,
                R.string.applock_native_language_id_2_1,
                AdsManager.isShowNativeLanguageAds, null, RemoteConfig.languageMode)

        }
    }

    private fun initData() {
        sharePref = SharePref(this)
        mLanguages = ArrayList()
        mLanguages.add(Country(R.drawable.ic_flag_english, getString(R.string.english), "en"))
        mLanguages.add(Country(R.drawable.ic_flag_spain, getString(R.string.spain), "es"))
        mLanguages.add(Country(R.drawable.ic_flag_france, getString(R.string.french), "fr"))
        mLanguages.add(Country(R.drawable.ic_flag_india, getString(R.string.india), "hi"))
        mLanguages.add(Country(R.drawable.ic_flag_vietnam, getString(R.string.vietnamese), "vi"))
        mLanguages.add(Country(R.drawable.ic_flag_germany, getString(R.string.german), "de"))
        mLanguages.add(Country(R.drawable.ic_flag_portugal, getString(R.string.portugal), "pt"))
        mLanguages.add(Country(R.drawable.ic_flag_italy, getString(R.string.italy), "it"))
        mLanguages.add(Country(R.drawable.ic_flag_uae, getString(R.string.uae), "ar"))
        mLanguages.add(Country(R.drawable.ic_flag_thailand, getString(R.string.thailand), "th"))
        mLanguages.add(Country(R.drawable.ic_flag_turkey, getString(R.string.turkish), "tr"))
        mLanguages.add(Country(R.drawable.ic_flag_indonesia, getString(R.string.indonesia), "in"))
        mLanguages.add(Country(R.drawable.ic_flag_philippin, getString(R.string.phillipin), "fil"))
        mLanguages.add(Country(R.drawable.ic_flag_greece, getString(R.string.greek), "el"))
        mLanguages.add(Country(R.drawable.ic_flag_nederland, getString(R.string.dutch), "nl"))
        mLanguages.add(Country(R.drawable.ic_flag_romania, getString(R.string.romanian), "ro"))

        // Move the device's language to the third slot unless it is English
        val deviceCountry = mLanguages.firstOrNull {
            // The match uses only the language code of the default locale. For example, "de" sits
            // at index 5; it is removed and reinserted at index 2, giving en, es, de, fr. For "es"
            // at index 1, removing it first shifts fr up, so the list becomes en, fr, es. A code
            // not in the list, such as "ja", leaves the order unchanged.
            it.locale == Locale.getDefault().language
        }
        if (deviceCountry != null) {
            Log.d("113333", deviceCountry.locale)
            if (deviceCountry.locale != "en") {
                mLanguages.remove(deviceCountry)
                mLanguages.add(2, deviceCountry)
            }
        }

        mItemLanguageAdapter = LanguageAdapter(this, mLanguages, this)
        findViewById<RecyclerView>(R.id.rvLanguage).adapter = mItemLanguageAdapter
    }

    private fun gotoNextScreen() {
        Utils.setTrackEvent(this, "event_click_button_tick_language")
        // This needs mPosCheck to be a valid index set by a tap, because -1 would throw an
        // IndexOutOfBoundsException here.
        Utils.setCurrentFlag(mLanguages[mPosCheck].icon, this)
        Utils.markLanguageSet(this)
        Utils.setLanguageCode(mLanguages[mPosCheck].locale, this)
        val intent: Intent
        val shareP = SharePref(this)
        // The first pass through this screen sets the flag and goes to the intro. Later passes go
        // to Home when the FROM_SETTING extra is present. Otherwise they go to the lock screen if
        // a lock type is saved, or to lock-type setup if lockType is empty.
        if (!shareP.isGoToIntro) {
            shareP.isGoToIntro = true
            intent = Intent(this, IntroActivity::class.java)
        } else {
            intent = if (getIntent().getBooleanExtra("FROM_SETTING", false)) {
                Intent(this, HomeActivity::class.java)
            } else {
                if (Settings.lockType != "") {
                    Intent(this, LockScreenActivity::class.java)
                } else {
                    Intent(this, LockTypeActivity::class.java)
                }
            }
        }
        // Navigation to the chosen intent is handed to showAds instead of calling startActivity
        // directly.
        showAds(intent, false, true)
    }

    private fun handleEvents() {
        val templateView = findViewById<TemplateView>(R.id.myTemplate)
        // The CTA click only logs a tracking event.
        templateView.setOnCTAButtonClickListener {
            Utils.setTrackEvent(this, "event_click_ad_cta_button_language")
        }
        // The Next text and the tick image both run the same save-and-navigate path.
        findViewById<TextView>(R.id.tvNext)?.setOnClickListener { gotoNextScreen() }
        findViewById<ImageView>(R.id.btnTickLanguage)?.setOnClickListener { gotoNextScreen() }
    }
}

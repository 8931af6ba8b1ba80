/*
 * Builds the app lock's settings screen, where each row either toggles a stored preference or
 * opens another screen. Toggles read and write `SharePref` keys directly, and the switches are set
 * from stored values before any listeners are attached. Navigation rows store their target in
 * `mIntent` and call `showAds`, which either starts it at once or waits for `AdsManager` to call
 * back `onAdDismissed`. A rating dialog built once in `initView` sends low ratings to a feedback
 * email and high ratings to the store through a two-step button whose state lives in the button's
 * tag.
 */
package com.security.applock.screen.settings

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.security.applock.MyApplication
import com.security.applock.R
import com.security.applock.ads.AdsListener
import com.security.applock.ads.AdsManager
import com.security.applock.database.SharePref
import com.security.applock.screen.confirmpassword.ConfirmPasswordActivity
import com.security.applock.screen.language.LanguageActivity
import com.security.applock.screen.permission.PermissionListActivity
import com.security.applock.screen.premium.BillingClientSetup
import com.security.applock.screen.premium.PremiumActivity
import com.security.applock.screen.safetykeyboard.SafetyKeyboardActivity
import com.security.applock.screen.securiryimage.IntruderSelfieActivity
import com.security.applock.screen.securiryimage.SecurityImageActivity
import com.security.applock.screen.splash.SplashActivity
import com.security.applock.screen.theme.ThemeActivity
import com.security.applock.utils.Constants
import com.security.applock.utils.Utils

/**
 * Acts as the ads callback for `AdsManager.showAds`, so ad completion comes back through
 * `onAdDismissed` and `onWaitAds`.
 */
class SettingActivity : AppCompatActivity(), AdsListener {
    private lateinit var sharePref: SharePref
    private var mType: String = ""
    /**
     * Target of the pending navigation. Every navigation row sets it just before `showAds`, and
     * `gotoNextScreen` starts whatever it holds.
     */
    private var mIntent: Intent? = null
    /**
     * Created in `initView` and given listeners in `handleEvent`, so it must exist before
     * `handleEvent` runs.
     */
    private lateinit var mDialogRating: Dialog

    /**
     * The order matters: `initView` needs `sharePref` from `initData`, and `handleEvent` needs
     * `mDialogRating` from `initView`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        sharePref = SharePref(this)
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitlePage).text = getString(R.string.txt_settings)
        // Switch states are restored here, before `handleEvent` attaches listeners, so setting
        // them does not trigger the fingerprint change listener or its tracking event.
        findViewById<SwitchCompat>(R.id.btnSwitchFinger).setChecked(
            sharePref.getValueBoolean(
                "IS_USE_FINGERPRINT"
            )
        )
        findViewById<SwitchCompat>(R.id.btnSwitchIcon).setChecked(
            sharePref.getValueBoolean(
                "IS_SHOW_ICON_APP"
            )
        )
        // Only the "PATTERN" value swaps the labels; any other stored lock type keeps the texts
        // from the layout.
        if (sharePref.getValueString("LOCK_TYPE") == "PATTERN") {
            findViewById<TextView>(R.id.tvLockType).setText(R.string.txt_change_the_pattern)
            findViewById<TextView>(R.id.tvLockType2).setText(R.string.txt_pattern)
        }
        resetView()
        // May disable or hide the fingerprint row, or launch biometric enrollment, depending on
        // the device's biometric state.
        isFingerPrintAvailable()
        // The rating dialog cannot be cancelled by back or outside taps; it closes only through
        // its own buttons.
        mDialogRating = Dialog(this)
        mDialogRating.setContentView(R.layout.layout_dialog_rating_app)
        mDialogRating.setCancelable(false)
        mDialogRating.getWindow()!!.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mDialogRating.getWindow()!!
            .setBackgroundDrawableResource(android.R.color.transparent)
        mDialogRating.getWindow()!!.setGravity(Gravity.CENTER_VERTICAL)

    }

    /**
     * Shows a bottom sheet with a looping fade on the app icon. The sheet is not cancelable, so it
     * closes only through "Understood", which saves the "don't ask again" checkbox as
     * `IS_HIDE_GUIDELINE_DIALOG`.
     */
    private fun showGuidelineDialog() {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.layout_dialog_show_icon_app)
        dialog.setCancelable(false)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Fades from 0 to 1 alpha over 500 ms, then reverses, repeating without end, so the icon
        // pulses while the sheet is open.
        val fadeAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeAnimation.duration = 500
        fadeAnimation.repeatMode = Animation.REVERSE
        fadeAnimation.repeatCount = Animation.INFINITE
        // Clears any earlier animation on the image before starting the new one.
        dialog.findViewById<ImageView>(R.id.imgIconApp)!!.clearAnimation()
        dialog.findViewById<ImageView>(R.id.imgIconApp)!!.startAnimation(fadeAnimation)
        dialog.show()
        dialog.findViewById<LinearLayout>(R.id.btnUnderstood)!!.setOnClickListener {
            sharePref.setValueBoolean(
                "IS_HIDE_GUIDELINE_DIALOG",
                dialog.findViewById<CheckBox>(R.id.cbDontAskAgain)!!.isChecked
            )

            dialog.dismiss()
        }

        // The icon toggle is applied only when the sheet closes. The switch flips and the new
        // state is stored as `IS_SHOW_ICON_APP`, so both callers must leave the switch at its old
        // value before showing the sheet.
        dialog.setOnDismissListener {
            findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
            sharePref.setValueBoolean(
                "IS_SHOW_ICON_APP",
                findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
            )
        }
    }

    /**
     * Updates the safety keyboard label to on (green) or off (gray) from `SAFETY_KEYBOARD`. It
     * also runs from `onResume`, so the label is current after returning from
     * `SafetyKeyboardActivity`.
     */
    private fun resetView() {
        if (sharePref.getValueBoolean("SAFETY_KEYBOARD")) {
            findViewById<TextView>(R.id.tvSafetyKeyboard).setText(getString(R.string.txt_state_on))
            findViewById<TextView>(R.id.tvSafetyKeyboard).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.green
                )
            )
        } else {
            findViewById<TextView>(R.id.tvSafetyKeyboard).setText(getString(R.string.txt_state_off))
            findViewById<TextView>(R.id.tvSafetyKeyboard).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.text_gray_color
                )
            )

        }
    }

    override fun onResume() {
        super.onResume()
        resetView()
    }

    private fun handleEvent() {
        // Each tracked row logs the same string as both arguments of `Utils.setTrackEvent` before
        // acting.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.btnLanguage).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_language",
                "event_click_button_language"
            )
            mIntent = null
            mIntent = Intent(this, LanguageActivity::class.java).putExtra("FROM_SETTING", true)
            showAds()

        }
        findViewById<RelativeLayout>(R.id.btnIntruderSelfie).setOnClickListener {

            Utils.setTrackEvent(
                this,
                "event_click_button_intruder_selfie",
                "event_click_button_intruder_selfie"
            )
            mIntent = null
            // Opens `SecurityImageActivity` only when security image mode is stored as on and
            // `MyApplication.isPermissinNotGranted` returns false; otherwise it opens
            // `IntruderSelfieActivity`.
            mIntent = if (sharePref.getValueBoolean("IS_SECURITY_IMAGE_MODE") && !MyApplication.isPermissinNotGranted(
                    this
                )
            ) {
                Intent(this, SecurityImageActivity::class.java)
            } else {
                Intent(this, IntruderSelfieActivity::class.java)
            }
            showAds()
        }
        findViewById<RelativeLayout>(R.id.btnShowIconApp).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_show_icon_app",
                "event_click_button_show_icon_app"
            )
            // Once the guideline is marked hidden, a row tap flips and saves at once. Otherwise
            // the flip waits for the sheet's dismiss listener.
            if (sharePref.getValueBoolean("IS_HIDE_GUIDELINE_DIALOG")) {
                findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked =
                    !findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
                sharePref.setValueBoolean(
                    "IS_SHOW_ICON_APP",
                    findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
                )
            } else
                showGuidelineDialog()
        }
        findViewById<SwitchCompat>(R.id.btnSwitchIcon).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_show_icon_app",
                "event_click_button_show_icon_app"
            )
            // The switch has already toggled itself; only the deferred path undoes that, since
            // the sheet's dismiss listener flips it again.
            if (sharePref.getValueBoolean("IS_HIDE_GUIDELINE_DIALOG")) {
                sharePref.setValueBoolean(
                    "IS_SHOW_ICON_APP",
                    findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
                )
            } else {
                findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked =
                    !findViewById<SwitchCompat>(R.id.btnSwitchIcon).isChecked
                showGuidelineDialog()
            }
        }
        // Flipping the switch here also fires its checked-change listener below, so
        // `IS_USE_FINGERPRINT` is written twice with the same value.
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_use_fingerprint_lock",
                "event_click_button_use_fingerprint_lock"
            )
            findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked
            sharePref.setValueBoolean(
                "IS_USE_FINGERPRINT",
                findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked
            )
        }
        // Handles direct switch taps and the row-driven flip above. It reads the switch's current
        // state rather than the listener's boolean argument.
        findViewById<SwitchCompat>(R.id.btnSwitchFinger).setOnCheckedChangeListener { _, _ ->
            Utils.setTrackEvent(
                this,
                "event_click_button_use_fingerprint_lock",
                "event_click_button_use_fingerprint_lock"
            )
            sharePref.setValueBoolean(
                "IS_USE_FINGERPRINT",
                findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked
            )
        }
        // Opens the premium screen directly, without going through `showAds`.
        findViewById<RelativeLayout>(R.id.btnRemoveAds).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))

        }
        findViewById<RelativeLayout>(R.id.btnPermissionList).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_show_permisson",
                "event_click_button_show_permisson"
            )
            mIntent = null
            mIntent = Intent(this, PermissionListActivity::class.java)
            showAds()
        }
        findViewById<RelativeLayout>(R.id.btnChangePin).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_change_pin",
                "event_click_button_change_pin"
            )
            mIntent = null
            // Both PIN change and lock-type change open `ConfirmPasswordActivity`; only the "TYPE"
            // extra ("CHANGE_PASSWORD" or "LOCK_TYPE") tells them apart.
            mIntent = Intent(this, ConfirmPasswordActivity::class.java)
                .putExtra("TYPE", "CHANGE_PASSWORD")
            showAds()

        }

        findViewById<RelativeLayout>(R.id.btnChangeLockType).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_change_lock_type",
                "event_click_button_change_lock_type"
            )
            mIntent = null
            mIntent = Intent(this, ConfirmPasswordActivity::class.java).putExtra("TYPE", "LOCK_TYPE")
            showAds()

        }
        findViewById<RelativeLayout>(R.id.btnFeedback).setOnClickListener {
            mDialogRating.show()
        }
        findViewById<RelativeLayout>(R.id.btnPolicy).setOnClickListener {
            Log.d("22222222222", "btnPolicy")
            // Opens the privacy link in whatever app handles ACTION_VIEW. If no app is found, the
            // exception is printed and nothing else happens.
            try {
                val url: Uri = Uri.parse(Constants.LINK_PRIVACY)
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, url
                    )
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        findViewById<RelativeLayout>(R.id.btnSafetyKeyboard).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_safety_keyboard",
                "event_click_button_safety_keyboard"
            )
            mIntent = null
            mIntent = Intent(this, SafetyKeyboardActivity::class.java)
            showAds()
        }
        findViewById<RelativeLayout>(R.id.btnTheme).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_button_change_theme",
                "event_click_button_change_theme"
            )
            mIntent = null
            mIntent = Intent(this, ThemeActivity::class.java)
            showAds()
        }
        mDialogRating.findViewById<AppCompatRatingBar>(R.id.ratingbar)!!
            .setOnRatingBarChangeListener { _, rating, _ ->
                val stars = rating.toInt()
                var title = ""
                var content = ""
                // Stars 1–3 share the "bad" title and text, and 4–5 share the "good" ones. Only
                // the icon differs for each star count.
                when (stars) {
                    1 -> {
                        title = getString(R.string.txt_title_bad)
                        content = getString(R.string.txt_content_bad)
                        mDialogRating.findViewById<ImageView>(R.id.imgIconRate)!!.setImageResource(
                            R.drawable.ic_rate_1
                        )
                    }
                    2 -> {
                        title = getString(R.string.txt_title_bad)
                        content = getString(R.string.txt_content_bad)
                        mDialogRating.findViewById<ImageView>(R.id.imgIconRate)!!.setImageResource(
                            R.drawable.ic_rate_2
                        )
                    }
                    3 -> {
                        title = getString(R.string.txt_title_bad)
                        content = getString(R.string.txt_content_bad)
                        mDialogRating.findViewById<ImageView>(R.id.imgIconRate)!!.setImageResource(
                            R.drawable.ic_rate_3
                        )
                    }
                    4 -> {
                        title = getString(R.string.txt_title_good)
                        content = getString(R.string.txt_content_good)
                        mDialogRating.findViewById<ImageView>(R.id.imgIconRate)!!.setImageResource(
                            R.drawable.ic_rate_4
                        )
                    }
                    5 -> {
                        title = getString(R.string.txt_title_good)
                        content = getString(R.string.txt_content_good)
                        mDialogRating.findViewById<ImageView>(R.id.imgIconRate)!!.setImageResource(
                            R.drawable.ic_rate_5
                        )
                    }
                }
                mDialogRating.findViewById<TextView>(R.id.txtTitleDialogRating)!!
                    .setText(title)
                mDialogRating.findViewById<TextView>(R.id.txtDesDialogRating)!!
                    .setText(content)
                // The rate button appears only after the user has picked a rating.
                mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!
                    .setVisibility(View.VISIBLE)
            }
        // Works in two steps keyed on the button tag. With tag "0", the first tap sets it to "1":
        // a progress of 4 or more relabels the button "rate us", and a lower one marks the app
        // rated and opens the feedback email. Any other tag marks the app rated, resets the tag to
        // "0" and opens the store.
        mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!.setOnClickListener {
            if (mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!.tag.equals("0")) {
                mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!.tag = "1"
                if (mDialogRating.findViewById<AppCompatRatingBar>(R.id.ratingbar)!!.progress >= 4)
                    mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!
                        .setText(getString(R.string.txt_rate_us))
                else {
                    Utils.setIsRating(applicationContext)
                    mDialogRating.dismiss()
                    feedback()

                }
            } else {
                Utils.setIsRating(applicationContext)
                mDialogRating.findViewById<Button>(R.id.btnRatingApp)!!.tag = "0"
                mDialogRating.dismiss()
                Utils.goToCHPlay(this)
            }
        }
        mDialogRating.findViewById<Button>(R.id.btnMaybeLater)!!.setOnClickListener {
            mDialogRating.dismiss()
        }

    }

    /**
     * Builds a SENDTO email intent to the feedback address. The subject comes from a format string
     * filled with the app name, and the intent is launched through a chooser. If no mail app
     * exists, a toast is shown.
     */
    private fun feedback() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // A bare "mailto:" URI limits ACTION_SENDTO to apps that handle email.
        emailIntent.data = Uri.parse("mailto:") // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(Constants.DESTINATION_EMAIL_FEEDBACK))
        val subjectFormat = getString(R.string.txt_help_to_improve_us_email_subject)
        val subject = java.lang.String.format(subjectFormat, getString(R.string.app_name))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        try {
            startActivity(Intent.createChooser(emailIntent, "Send Feedback"))
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(R.string.txt_no_mail_found),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Upgraded users, or runs where `SplashActivity.IS_SHOW_INTER_ADS` is false, go straight to
     * `mIntent`. Otherwise the loading overlay is shown and navigation waits for `onAdDismissed`.
     */
    private fun showAds() {
        if (BillingClientSetup.isUpgraded(this) || !SplashActivity.IS_SHOW_INTER_ADS)
            gotoNextScreen()
        else {
            findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
            AdsManager.showAds(this, this)
        }
    }


    /**
     * Checks for strong biometrics only on API 28 and above; on older devices the fingerprint row
     * is left as the layout defines it.
     */
    private fun isFingerPrintAvailable() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val biometricManager = BiometricManager.from(this)
                val authenticators = BIOMETRIC_STRONG
                when (biometricManager.canAuthenticate(authenticators)) {
                    // Unsupported or temporarily unavailable hardware leaves the row visible but
                    // disabled and grayed. Missing hardware hides the row instead.
                    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                        Log.d("MY_APP_TAG", "BIOMETRIC_ERROR_UNSUPPORTED")
                        disableBtnFingerPrint()
                    }
                    BiometricManager.BIOMETRIC_SUCCESS -> Log.d(
                        "MY_APP_TAG",
                        "App can authenticate using biometrics."
                    )
                    // With hardware present but nothing enrolled, the system enrollment screen
                    // opens for strong biometrics with request code 1, each time `initView` runs.
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                        val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        enrollIntent.putExtra(
                            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            authenticators
                        )
                        startActivityForResult(enrollIntent, 1)
                    }
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                        Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
                        disableBtnFingerPrint()
                    }
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                        Log.e("MY_APP_TAG", "No biometric features available on this device.")
                        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).setVisibility(View.GONE)
                    }
                    else -> Log.d("MY_APP_TAG", "ggggg")
                }
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Disables both the row and the switch, so neither click path can change `IS_USE_FINGERPRINT`.
     */
    private fun disableBtnFingerPrint() {
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).isEnabled = false
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.text_gray_color
            )
        )
        findViewById<SwitchCompat>(R.id.btnSwitchFinger).isEnabled = false
    }

    /**
     * Hides the loading overlay before starting `mIntent`, so the overlay is gone when the user
     * returns to this screen.
     */
    private fun gotoNextScreen() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        startActivity(mIntent)
    }

    /**
     * Called by the ads flow when the ad closes, which completes the navigation deferred by
     * `showAds`.
     */
    override fun onAdDismissed() {
        gotoNextScreen()
    }

    /**
     * Called by the ads flow while it waits, and shows the same overlay that `showAds` displays.
     */
    override fun onWaitAds() {
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE

    }
}

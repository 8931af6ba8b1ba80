/*
 * Settings screen that mirrors stored values from the Settings object into switches, radio groups
 * and labels, and writes each user change back. onCreate styles the status bar, then initView
 * copies the stored values into the views, and only after that does handleEvent attach listeners,
 * so the first fill saves nothing. Row taps only flip a switch; the switch's checked-change
 * listener is what persists the value. Screens opened from here are stored in mIntent and routed
 * through showAds, and onAdDismissed later launches them, either for a result that refreshes the
 * views or as a plain start. Enabling device admin runs through resultLauncher, which reads
 * Settings.isDeviceAdminApp on return.
 */
package com.cyrivia.applock.screen.settings

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.disableDeviceAdmin
import com.cyrivia.applock.extension.getActiveDeviceAdminIntent
import com.cyrivia.applock.extension.onCreateBottomSheetDialog
import com.cyrivia.applock.extension.sendFeedback
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.locktype.SetupPasswordActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils

class SettingActivity : BaseActivity() {
    /**
     * Pending destination shared between the click handlers and onAdDismissed; each handler must
     * assign it before calling showAds, because onAdDismissed launches whatever it holds at that
     * moment.
     */
    private var mIntent: Intent? = null
    /**
     * Read only by resetStar, so it must be assigned before resetStar runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDialogRating: Dialog
    /**
     * Set to true only when a lock type is chosen with no saved code for it; onAdDismissed reads
     * it once and clears it, so it routes just the next launch through resultLockLauncher.
     */
    private var mIsChangePassScreen = false
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The result code is ignored; whether admin was granted is taken only from
            // Settings.isDeviceAdminApp.
            Log.d("4444444", "resultLauncher   " + Settings.isDeviceAdminApp)
            AdsManager.userOutApp = false
            // Nothing changes on a refused grant; on success the switch is checked here, and this
            // activity attaches no checked-change listener to it, so this only updates the
            // display.
            if (Settings.isDeviceAdminApp) {
                showSuccess(R.string.txt_enabled)
                findViewById<SwitchCompat>(R.id.btnSwitchDeviceAdmin).isChecked = true
            }
        }
    private val resultLockLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result!!.resultCode == RESULT_OK) {
                initView()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_new)

        initData()
        initView()
        handleEvent()
    }

    /**
     * Re-syncs both radio groups every time the screen becomes visible, because another screen may
     * have changed the lock or relock type. RadioGroup.check does not fire the buttons' click
     * listeners, so nothing is saved here.
     */
    override fun onResume() {
        super.onResume()
        findViewById<RadioGroup>(R.id.rgPasswordTypeChild).check(
            findViewById<RadioButton>(
                if (Settings.isPatternLock) R.id.rbPattern else R.id.rbPin
            ).getId()
        )
        findViewById<RadioGroup>(R.id.rgRelockSettingChild).check(
            when (Settings.getRelockType()) {
                Constants.AFTER_EXIT -> findViewById<RadioButton>(R.id.rbAfterExit).getId()
                Constants.AFTER_SCREEN_OFF -> findViewById<RadioButton>(R.id.rbAfterScreenOff).getId()
                else -> findViewById<RadioButton>(R.id.rbCustomTime).getId()
            }
        )
    }

    private fun initData() {
        // Colours the status bar with the screen background and sets dark icons so they stay
        // readable on a light bar.
        window.statusBarColor =
            ContextCompat.getColor(
                applicationContext,
                R.color.permission_bg_color
            )
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
    }

    /**
     * Runs from onCreate before any listener exists and again from resultLockLauncher. On that
     * second run, setting isChecked fires a switch listener only if the state actually changes, so
     * the stored values are written back unchanged.
     */
    private fun initView() {
        findViewById<SwitchCompat>(R.id.btnSwitchHideTrack).isChecked =
            Settings.isHideTrack
        findViewById<SwitchCompat>(R.id.btnSwitchRandomKeyboard).isChecked =
            Settings.isRandomKeyboard
        findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked =
            Settings.isFingerLock
        findViewById<SwitchCompat>(R.id.btnSwitchAppLock).isChecked =
            Settings.isAppLock
        findViewById<SwitchCompat>(R.id.btnSwitchVibration).isChecked =
            Settings.isVibration
        findViewById<SwitchCompat>(R.id.btnSwitchDeviceAdmin).isChecked =
            Settings.isDeviceAdminApp
        findViewById<SwitchCompat>(R.id.btnSwitchLockNewApp).isChecked =
            Settings.isLockNewApp
        // Also hides whichever of the random-keyboard and hide-track rows does not apply to the
        // current lock type.
        setPassWordTypeView()

        findViewById<TextView>(R.id.tvRelockType).text = Settings.getRelockTypeText()
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.btnLanguage).setOnClickListener {
            Utils.setTrackEvent(this, "event_click_button_language")
            // FROM_SETTING tells LanguageActivity that it was opened from this screen.
            mIntent = Intent(this, LanguageActivity::class.java)
                .putExtra("FROM_SETTING", true)
            showAds(mIntent!!)
        }
        findViewById<RelativeLayout>(R.id.btnFeedback).setOnClickListener {
            sendFeedback()
        }
        findViewById<RelativeLayout>(R.id.btnRandomKeyboard).setOnClickListener {
            // The event suffix is the state before the toggle, so turning the option on logs
            // "..._false".
            Utils.setTrackEvent(
                this,
                "event_click_random_keyboard_setting_" + findViewById<SwitchCompat>(R.id.btnSwitchRandomKeyboard).isChecked
            )
            // Only the switch is flipped; its checked-change listener, set further down, saves the
            // value.
            findViewById<SwitchCompat>(R.id.btnSwitchRandomKeyboard).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchRandomKeyboard).isChecked
        }
        findViewById<RelativeLayout>(R.id.btnRateUs).setOnClickListener {
            Utils.showDialogRating(this, true)
        }
        findViewById<RelativeLayout>(R.id.btnPolicy).setOnClickListener {
            // If no app can handle ACTION_VIEW for the privacy URI, the exception is caught and
            // only logged.
            try {
                val uri = Uri.parse(Constants.LINK_PRIVACY)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        findViewById<RelativeLayout>(R.id.btnPasswordType).setOnClickListener {
            // Visibility of the child group is the open/closed state; the arrow is rotated 180
            // degrees while it is open and back to 0 when it closes.
            if (findViewById<RadioGroup>(R.id.rgPasswordTypeChild).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.btnPasswordMore).animate().rotation(0f)
                Utils.fadeVisibility(
                    findViewById<RadioGroup>(R.id.rgPasswordTypeChild),
                    View.GONE, 0
                )
            } else {
                findViewById<ImageView>(R.id.btnPasswordMore).animate().rotation(
                    180f
                )
                Utils.fadeVisibility(
                    findViewById<RadioGroup>(R.id.rgPasswordTypeChild),
                    View.VISIBLE, 0
                )
            }
        }
        findViewById<RelativeLayout>(R.id.btnHideTrack).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_hide_track_setting_" + findViewById<SwitchCompat>(R.id.btnSwitchHideTrack).isChecked
            )
            findViewById<SwitchCompat>(R.id.btnSwitchHideTrack).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchHideTrack).isChecked
        }
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_finger_print_lock_setting_" + findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked
            )
            findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchFinger).isChecked
        }

        findViewById<RelativeLayout>(R.id.btnChangePassword).setOnClickListener {
            // Opens setup for the current lock type. mIsChangePassScreen stays false, so
            // onAdDismissed uses startActivity and the views are not refreshed from the result.
            mIntent = Intent(this, SetupPasswordActivity::class.java)
                .putExtra("TYPE", Settings.getLockType())
            showAds(mIntent!!)
        }

        findViewById<RelativeLayout>(R.id.btnAppLock).setOnClickListener {
            findViewById<SwitchCompat>(R.id.btnSwitchAppLock).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchAppLock).isChecked
        }

        findViewById<RelativeLayout>(R.id.btnVibration).setOnClickListener {
            findViewById<SwitchCompat>(R.id.btnSwitchVibration).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchVibration).isChecked
        }

        findViewById<RelativeLayout>(R.id.btnRelockSetting).setOnClickListener {
            if (findViewById<RadioGroup>(R.id.rgRelockSettingChild).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.btnReLockMore).animate().rotation(0f)
                Utils.fadeVisibility(
                    findViewById<RadioGroup>(R.id.rgRelockSettingChild),
                    View.GONE, 0
                )
            } else {
                findViewById<ImageView>(R.id.btnReLockMore).animate().rotation(
                    180f
                )
                Utils.fadeVisibility(
                    findViewById<RadioGroup>(R.id.rgRelockSettingChild),
                    View.VISIBLE, 0
                )
            }
        }
        findViewById<RelativeLayout>(R.id.btnChangeIconApp)
            .setOnClickListener { view: View? ->
                mIntent = Intent(this, IconCamouflageActivity::class.java)
                showAds(mIntent!!)
            }
        findViewById<RelativeLayout>(R.id.btnUninstallProtection).setOnClickListener {
            // When admin is active, the confirmation bottom sheet's callback unchecks the switch
            // and calls disableDeviceAdmin; the safe call skips show if no dialog is returned.
            if (Settings.isDeviceAdminApp) {
                onCreateBottomSheetDialog {
                    showSuccess(R.string.txt_disabled)
                    findViewById<SwitchCompat>(R.id.btnSwitchDeviceAdmin).isChecked = false
                    disableDeviceAdmin()
                }?.show()
            } else {
                // When admin is inactive, the user is offered the system activation screen
                // instead.
                showActiceAdminDialog()
            }
        }
        //SWITCH
        findViewById<SwitchCompat>(R.id.btnSwitchRandomKeyboard)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                Settings.setRandomKeyboard(
                    isChecked
                )
            }

        // Same pattern as the other rows: the tap flips the switch and the listener below persists
        // it.
        findViewById<RelativeLayout>(R.id.btnLockNewApp).setOnClickListener {
            findViewById<SwitchCompat>(R.id.btnSwitchLockNewApp).isChecked =
                !findViewById<SwitchCompat>(R.id.btnSwitchLockNewApp).isChecked
        }
        findViewById<RelativeLayout>(R.id.btnShare).setOnClickListener {
            shareApp()
        }

        // These listeners are the single place where the switch values are written to Settings.
        findViewById<SwitchCompat>(R.id.btnSwitchHideTrack)
            .setOnCheckedChangeListener { buttonView, isChecked -> Settings.setHideTrack(isChecked) }
        findViewById<SwitchCompat>(R.id.btnSwitchFinger)
            .setOnCheckedChangeListener { buttonView, isChecked -> Settings.setFingerLock(isChecked) }
        findViewById<SwitchCompat>(R.id.btnSwitchAppLock)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                Settings.setAppLock(
                    isChecked
                )
            }
        findViewById<SwitchCompat>(R.id.btnSwitchVibration)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                Settings.setVibration(
                    isChecked
                )
            }

        findViewById<SwitchCompat>(R.id.btnSwitchLockNewApp)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                Settings.setLockNewApp(
                    isChecked
                )
            }

        // PASSWORD TYPE
        findViewById<RadioGroup?>(R.id.rgPasswordTypeChild)

        findViewById<RadioButton>(R.id.rbPattern).setOnClickListener { view: View? ->
            if (Settings.getPatternCode() != "") {
                Settings.setLockType("PATTERN")
                showSuccess(R.string.txt_saved)
            } else {
                mIntent = Intent(this, SetupPasswordActivity::class.java)
                    .putExtra("TYPE", "PATTERN")
                mIsChangePassScreen = true
                showAds(mIntent!!)
            }
            // Runs right away in both branches, so during setup the label still shows the old type
            // until the result returns; onResume also re-checks the radio button from the stored
            // type.
            setPassWordTypeView()
        }

        findViewById<RadioButton>(R.id.rbPin).setOnClickListener { view: View? ->
            if (Settings.getPassword() != "") {
                Settings.setLockType("PIN_CODE")
                showSuccess(R.string.txt_saved)
            } else {
                mIntent = Intent(this, SetupPasswordActivity::class.java)
                    .putExtra("TYPE", "PIN_CODE")
                mIsChangePassScreen = true
                showAds(mIntent!!)
            }
            setPassWordTypeView()
        }

        //RELOCK SETTING
        findViewById<RadioGroup?>(R.id.rgRelockSettingChild)
        // Each relock choice is saved first and then the summary label is read back from Settings,
        // so the label always shows the stored value.
        findViewById<RadioButton>(R.id.rbAfterExit).setOnClickListener { view: View? ->
            Settings.setRelockType(Constants.AFTER_EXIT)
            findViewById<TextView>(R.id.tvRelockType).text = Settings.getRelockTypeText()
        }
        findViewById<RadioButton>(R.id.rbAfterScreenOff).setOnClickListener { view: View? ->
            Settings.setRelockType(Constants.AFTER_SCREEN_OFF)
            findViewById<TextView>(R.id.tvRelockType).text = Settings.getRelockTypeText()
        }
        findViewById<RadioButton>(R.id.rbCustomTime).setOnClickListener { view: View? ->
            Settings.setRelockType(Constants.CUSTOM_TIME)
            findViewById<TextView>(R.id.tvRelockType).text = Settings.getRelockTypeText()
        }
    }

    private fun showActiceAdminDialog() {
        // The description is filled by formatting the txt_active_admin template with the app name.
        val dialog = Utils.onCreateBottomSheetDialog(this, R.layout.layout_dialog_active_device_admin)
        dialog.findViewById<TextView>(R.id.tvDescription).text =
            String.format(
                getString(R.string.txt_active_admin),
                getString(R.string.app_name)
            )
        dialog.findViewById<LinearLayout>(R.id.btnGotoSet).setOnClickListener {
            // The activation intent goes through resultLauncher, so the switch state is checked
            // again when the user comes back; the sheet is dismissed right after the launch.
            val intent = getActiveDeviceAdminIntent()
            resultLauncher.launch(intent)
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.btnClose).setOnClickListener { view: View? ->
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun resetStar() {
        // Sets all five star views to the disabled drawable; the !! throws if any of the star ids
        // is missing from the dialog layout.
        val listStar = arrayOfNulls<ImageView>(5)
        listStar[0] = mDialogRating.findViewById<ImageView?>(R.id.ivStar1)
        listStar[1] = mDialogRating.findViewById<ImageView?>(R.id.ivStar2)
        listStar[2] = mDialogRating.findViewById<ImageView?>(R.id.ivStar3)
        listStar[3] = mDialogRating.findViewById<ImageView?>(R.id.ivStar4)
        listStar[4] = mDialogRating.findViewById<ImageView?>(R.id.ivStar5)
        for (imageView in listStar) {
            imageView!!.setImageResource(R.drawable.ic_rating_disable)
        }
    }

    private fun showPassTypeDialog() {
        // Dialog alternative to the inline radio group: the two options start highlighted from the
        // stored lock type and apply the same save-or-setup rule.
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_password_type)
        dialog.findViewById<LinearLayout>(R.id.btnPattern).isSelected = Settings.isPatternLock
        dialog.findViewById<TextView>(R.id.tvPattern).isSelected = Settings.isPatternLock
        dialog.findViewById<LinearLayout>(R.id.btnPin).isSelected = Settings.isPINLock
        dialog.findViewById<TextView>(R.id.tvPin).isSelected = Settings.isPINLock

        dialog.findViewById<LinearLayout>(R.id.btnPattern).setOnClickListener { v: View? ->
            dialog.findViewById<LinearLayout>(R.id.btnPattern).isSelected = true
            dialog.findViewById<TextView>(R.id.tvPattern).isSelected = true

            dialog.findViewById<LinearLayout>(R.id.btnPin).isSelected = false
            dialog.findViewById<TextView>(R.id.tvPin).isSelected = false
            // The dismiss listener is delivered through a posted message, so it runs after this
            // handler finishes and the label refresh sees the lock type set below.
            dialog.dismiss()
            if (Settings.getPatternCode() != "") {
                Settings.setLockType("PATTERN")
                showSuccess(R.string.txt_saved)
            } else {
                mIntent = Intent(
                    this,
                    SetupPasswordActivity::class.java
                )
                    .putExtra("TYPE", "PATTERN")
                mIsChangePassScreen = true
                showAds(mIntent!!)
            }
        }
        dialog.findViewById<LinearLayout>(R.id.btnPin).setOnClickListener { v: View? ->
            dialog.findViewById<LinearLayout>(R.id.btnPattern).isSelected = false
            dialog.findViewById<TextView>(R.id.tvPattern).isSelected = false

            dialog.findViewById<LinearLayout>(R.id.btnPin).isSelected = true
            dialog.findViewById<TextView>(R.id.tvPin).isSelected = true

            dialog.dismiss()
            if (Settings.getPassword() != "") {
                Settings.setLockType("PIN_CODE")
                showSuccess(R.string.txt_saved)
            } else {
                mIntent = Intent(this, SetupPasswordActivity::class.java)
                    .putExtra("TYPE", "PIN_CODE")
                mIsChangePassScreen = true
                showAds(mIntent!!)
            }
        }
        // Refreshes the label and row visibility however the dialog closes, including a cancel
        // without any choice.
        dialog.setOnDismissListener { dialogInterface: DialogInterface? ->
            setPassWordTypeView()
        }
        dialog.show()
    }

    private fun setPassWordTypeView() {
        // PIN lock shows only the random-keyboard row and pattern lock shows only the hide-track
        // row; if neither flag is true, both rows are hidden.
        findViewById<TextView>(R.id.tvPasswordType).text = Settings.getPasswordTypeText()
        findViewById<RelativeLayout>(R.id.btnRandomKeyboard).visibility =
            if (Settings.isPINLock) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.btnHideTrack).visibility =
            if (Settings.isPatternLock) View.VISIBLE else View.GONE
    }

    private fun showRelockSettingDialog() {
        // Highlights the stored relock type on open; each option clears all highlights, marks
        // itself, saves its type and dismisses the dialog.
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_relock_setting)
        dialog.findViewById<LinearLayout>(R.id.btnAfterExit).isSelected =
            (Settings.getRelockType() == Constants.AFTER_EXIT)
        dialog.findViewById<TextView>(R.id.tvAfterExit).isSelected =
            (Settings.getRelockType() == Constants.AFTER_EXIT)
        dialog.findViewById<LinearLayout>(R.id.btnAfterScreenOff).isSelected =
            (Settings.getRelockType() == Constants.AFTER_SCREEN_OFF)
        dialog.findViewById<TextView>(R.id.tvAfterScreenOff).isSelected =
            (Settings.getRelockType() == Constants.AFTER_SCREEN_OFF)
        dialog.findViewById<LinearLayout>(R.id.btnCustomTime).isSelected =
            (Settings.getRelockType() == Constants.CUSTOM_TIME)
        dialog.findViewById<TextView>(R.id.tvCustomTime).isSelected =
            (Settings.getRelockType() == Constants.CUSTOM_TIME)

        dialog.findViewById<LinearLayout>(R.id.btnAfterExit).setOnClickListener { v: View? ->
            resetViewDialog(dialog)
            dialog.findViewById<LinearLayout>(R.id.btnAfterExit).isSelected = true
            dialog.findViewById<TextView>(R.id.tvAfterExit).isSelected = true
            Settings.setRelockType(Constants.AFTER_EXIT)
            dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.btnAfterScreenOff)
            .setOnClickListener { v: View? ->
                resetViewDialog(dialog)
                dialog.findViewById<LinearLayout>(R.id.btnAfterScreenOff).isSelected = true
                dialog.findViewById<TextView>(R.id.tvAfterScreenOff).isSelected = true
                Settings.setRelockType(Constants.AFTER_SCREEN_OFF)
                dialog.dismiss()
            }
        dialog.findViewById<LinearLayout>(R.id.btnCustomTime).setOnClickListener { v: View? ->
            resetViewDialog(dialog)
            dialog.findViewById<LinearLayout>(R.id.btnCustomTime).isSelected = true
            dialog.findViewById<TextView>(R.id.tvCustomTime).isSelected = true
            Settings.setRelockType(Constants.CUSTOM_TIME)
            dialog.dismiss()
        }
        // Updating the label on dismiss also covers closing the dialog without picking an option.
        dialog.setOnDismissListener { dialogInterface: DialogInterface? ->
            findViewById<TextView>(R.id.tvRelockType).text = Settings.getRelockTypeText()
        }
        dialog.show()
    }

    /**
     * Unselects the container and text of all three relock options in the dialog.
     */
    private fun resetViewDialog(dialog: Dialog) {
        dialog.findViewById<LinearLayout>(R.id.btnAfterExit).isSelected = false
        dialog.findViewById<TextView>(R.id.tvAfterExit).isSelected = false
        dialog.findViewById<LinearLayout>(R.id.btnAfterScreenOff).isSelected = false
        dialog.findViewById<TextView>(R.id.tvAfterScreenOff).isSelected = false
        dialog.findViewById<LinearLayout>(R.id.btnCustomTime).isSelected = false
        dialog.findViewById<TextView>(R.id.tvCustomTime).isSelected = false
    }

    private fun shareApp() {
        try {
            // Shares plain text with a store URL built from getPackageName(); any failure, such as
            // no app to pick from the chooser, is only logged.
            ShareCompat.IntentBuilder
                .from(this)
                .setType("text/plain")
                .setChooserTitle("Chooser title")
                .setText("http://play.google.com/store/apps/details?id=" + getPackageName())
                .startChooser();
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On API 28 and later, asks BiometricManager whether strong biometrics or device credentials
     * can be used and adjusts the fingerprint row to match. Below API 28, nothing happens.
     */
    private fun isFingerPrintAvailable() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val biometricManager =
                    BiometricManager.from(this)
                when (biometricManager.canAuthenticate(
                    (BiometricManager.Authenticators.BIOMETRIC_STRONG
                            or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                )) {
                    BiometricManager.BIOMETRIC_SUCCESS ->
                        Log.d(
                            "MY_APP_TAG",
                            "App can authenticate using biometrics."
                        )

                    // With no hardware the row is hidden completely, while unavailable or
                    // unsupported hardware leaves it visible but disabled.
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                        {
                            Log.e("MY_APP_TAG", "No biometric features available on this device.")
                            findViewById<RelativeLayout>(R.id.btnFingerPrintLock).visibility =
                                View.GONE
                        }
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                        {
                            Log.e(
                                "MY_APP_TAG",
                                "Biometric features are currently unavailable."
                            )
                            disableBtnFingerPrint()
                        }

                    // With nothing enrolled, the system enrolment screen is opened with request
                    // code 1 for the same authenticator set; any exception this throws is caught
                    // below and logged.
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {

                        // Prompts the user to create credentials that your app accepts.
                        val enrollIntent =
                            Intent(android.provider.Settings.ACTION_BIOMETRIC_ENROLL)
                        enrollIntent.putExtra(
                            android.provider.Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        )
                        startActivityForResult(
                            enrollIntent,
                            1
                        )
                    }

                    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                        Log.d("MY_APP_TAG", "BIOMETRIC_ERROR_UNSUPPORTED")
                        disableBtnFingerPrint()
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

    private fun disableBtnFingerPrint() {
        // Greys out the row and disables both the row and its switch, so neither a tap nor the
        // switch can change the fingerprint setting.
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).isEnabled = false
        findViewById<RelativeLayout>(R.id.btnFingerPrintLock).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.text_gray_color
            )
        )
        findViewById<SwitchCompat>(R.id.btnSwitchFinger).isEnabled = false
    }

    override fun onAdDismissed() {
        // Called when the ad flow finishes; it hides the loading overlay and then launches the
        // intent stored in mIntent.
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.GONE
        // Only a launch marked by mIsChangePassScreen uses resultLockLauncher, so that a completed
        // setup triggers initView; every other destination starts normally.
        if (mIsChangePassScreen) {
            mIsChangePassScreen = false
            resultLockLauncher.launch(mIntent)
        } else {
            startActivity(mIntent)
        }
    }

    override fun onWaitAds() {
        // Shows the loading overlay while the ad flow is pending; onAdDismissed hides it again.
        findViewById<RelativeLayout>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}

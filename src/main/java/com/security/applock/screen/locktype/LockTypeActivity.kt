/*
 * Lets the user choose a lock type (4-digit PIN, 6-digit PIN or pattern) and whether to use
 * fingerprint, then passes the choice to SetupPasswordActivity. The chosen type lives in mType,
 * which the three option buttons set while keeping their radio buttons mutually exclusive. The
 * fingerprint switch starts from the stored IS_USE_FINGERPRINT flag, and the biometric check in
 * onCreate may then hide it, disable it or open enrollment. Pressing Next saves the switch state
 * and starts the setup screen with the type passed as LOCK_TYPE.
 */
package com.security.applock.screen.locktype

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.core.content.ContextCompat
import com.security.applock.R
import com.security.applock.database.SharePref
import com.security.applock.utils.Utils
import kotlinx.android.synthetic.main.activity_lock_type.*

class LockTypeActivity : AppCompatActivity() {
    // Created in initView, so it is only usable after onCreate has run.
    private lateinit var sharePref: SharePref
    // Defaults to the 4-digit PIN, so pressing Next without tapping an option sends
    // PIN_CODE_4_DIGITS.
    private var mType = "PIN_CODE_4_DIGITS"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_type)

        Utils.changeStatusBarColor(this ,R.color.color_gray)
        initView()
        handleEvent()
        Utils.loadNativeAds(this , my_template , getString(R.string.applock_native_lock_screen_id))
    }

    private fun initView() {
        sharePref = SharePref(this)
        // The switch shows the stored preference before the availability check runs. That check
        // may then disable the switch but leaves its checked state as it is.
        btnSwitch.isChecked = sharePref.getValueBoolean("IS_USE_FINGERPRINT")
        isFingerPrintAvailable()
    }

    private fun gotoNextScreen() {
        // The flag is written only here, so toggling the switch and leaving without pressing Next
        // leaves the stored value unchanged.
        SharePref(this).setValueBoolean("IS_USE_FINGERPRINT" ,btnSwitch.isChecked)
        val intent = Intent(this , SetupPasswordActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("LOCK_TYPE" , mType)
        startActivity(intent )
    }

    private fun handleEvent() {
        btnPincode6Digits.setOnClickListener {
            mType = "PIN_CODE_6_DIGITS"
            rbPinCode4Digit.isChecked = false
            rbPinCode6Digit.isChecked = true
            rbPattern.isChecked = false
        }
        btnPincode4Digits.setOnClickListener {
            mType = "PIN_CODE_4_DIGITS"
            rbPinCode4Digit.isChecked = true
            rbPinCode6Digit.isChecked = false
            rbPattern.isChecked = false
        }
        btnPattern.setOnClickListener {
            mType = "PATTERN"
            rbPinCode4Digit.isChecked = false
            rbPinCode6Digit.isChecked = false
            rbPattern.isChecked = true
        }
        btnNext.setOnClickListener {
            gotoNextScreen()
        }

        btnFingerPrint.setOnClickListener {
            // When disableBtnFingerPrint has disabled the card, this click listener no longer
            // fires, so the switch can't be toggled.
            btnSwitch.isChecked = !btnSwitch.isChecked
        }
    }

    private fun isFingerPrintAvailable() {
        try {
            // Below Android P the whole check is skipped, and the fingerprint option keeps its
            // layout state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val biometricManager = BiometricManager.from(this)

                // Only strong biometrics count, so a device with only a screen lock does not
                // report success.
                when (biometricManager.canAuthenticate(BIOMETRIC_STRONG)) {
                    BiometricManager.BIOMETRIC_SUCCESS ->
                        Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
                    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                        Log.d("MY_APP_TAG", "BIOMETRIC_ERROR_UNSUPPORTED")
                        disableBtnFingerPrint()
                    }

                    // With no hardware the option is hidden entirely. Unsupported or temporarily
                    // unavailable hardware only greys it out.
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                        Log.e("MY_APP_TAG", "No biometric features available on this device.")
                        btnFingerPrint.visibility = View.GONE
                    }
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                        Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
                        disableBtnFingerPrint()
                    }
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                        // Prompts the user to create credentials that your app accepts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                                putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                        BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                            }
                            startActivityForResult(enrollIntent, 1)
                        }else{
                            // Older versions only show a toast, and the fingerprint option stays
                            // enabled.
                            Toast.makeText(this,"No biometric or device credential is enrolled",Toast.LENGTH_SHORT).show()
                        }
                    else ->Log.d("MY_APP_TAG", "ggggg")
                }

            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Disables both the card and the switch so the user can't change the fingerprint choice. The
    // switch keeps its checked value, which gotoNextScreen still saves.
    private fun disableBtnFingerPrint(){
        btnFingerPrint.isEnabled = false
        btnFingerPrint.setCardBackgroundColor(ContextCompat.getColor(this,R.color.text_gray_color))
        btnSwitch.isEnabled = false
    }
}

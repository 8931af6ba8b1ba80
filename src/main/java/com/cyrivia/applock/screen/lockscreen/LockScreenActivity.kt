/*
 * Runs the lock screen that stands between the user and a locked app or this app's home screen,
 * accepting a PIN, a drawn pattern or a biometric prompt depending on Settings. Keypad taps arrive
 * through onItemNumberClick, build up mPassWord in setPassWord and are compared with the stored
 * password once four digits are in; pattern input and biometric success lead to the same
 * gotoNextScreen. Every wrong PIN or pattern goes through takeIntruderAndFreezeLock, which counts
 * attempts in mCount, may take a camera picture and, past five failures, hides the input until
 * mTimerOverWrongTimes posts message 100 to mHandler. The camera is opened in onResume, closed in
 * onPause and destroyed in onDestroy.
 */
package com.cyrivia.applock.screen.lockscreen

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.getExecutor
import com.cyrivia.applock.extension.getThemeDao
import com.cyrivia.applock.extension.isFingerPrintEnabled
import com.cyrivia.applock.extension.isFingerPrintEnrolled
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.extension.savePicture
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.forgotpass.RecoveryPasscodeActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.widget.PatternLockView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult

/**
 * Implements OnItemNumberListener so that the keypad adapter built in initView reports taps back
 * through onItemNumberClick.
 */
class LockScreenActivity : BaseActivity(), OnItemNumberListener {
    /**
     * Digits entered so far, never longer than mMaxLengthPassword; it is emptied by CLEAR on the
     * last digit or by the delayed reset after a wrong PIN.
     */
    private var mPassWord = ""
    /**
     * Four matches the four dot views ivDot1 to ivDot4; the when in setPassWord lights at most
     * four dots.
     */
    private var mMaxLengthPassword = 4

    /**
     * Empty when the intent carries no PACKAGE_NAME, and gotoNextScreen then skips the database
     * update.
     */
    private var mLockedPackage = ""
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private var mItemNumberAdapter: NumberAdapter? = null

    /**
     * Digit labels in keypad order; initView and randomPinCode insert RESET at index 9 and CLEAR
     * at index 11, giving twelve cells in a three-column grid. With the random keyboard on, this
     * array is replaced by shuffled copies.
     */
    private var mListNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

    /**
     * Runs on the main looper so that it can touch views; message 100 comes only from
     * mTimerOverWrongTimes.onFinish and restores the input hidden by takeIntruderAndFreezeLock.
     * The PIN row is shown again only in PIN mode.
     */
    private var mHandler: Handler? = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 100) {
                findViewById<FrameLayout>(R.id.lnMain).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.lnPincode).visibility =
                    if (!Settings.isPINLock()) GONE else VISIBLE
                findViewById<TextView>(R.id.tvDescription).text = getInitTitle()
                mTimerOverWrongTimes.cancel()
            }
        }
    }

    /**
     * Counts down 30,000 ms in 1,000 ms ticks, writing the remaining seconds into tvDescription
     * through the txt_retry_in format. For example, with 12,400 ms left the text receives "12".
     */
    private val mTimerOverWrongTimes: CountDownTimer =
        object : CountDownTimer((60_000 / 2).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (findViewById<TextView>(R.id.tvDescription) != null) {
                    val retryFormat = getString(R.string.txt_retry_in)
                    findViewById<TextView>(R.id.tvDescription).text =
                        HtmlCompat.fromHtml(
                            String.format(retryFormat, (millisUntilFinished / 1000).toString()),
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                }
            }

            override fun onFinish() {
                mHandler?.sendEmptyMessage(100)
            }
        }

    private lateinit var sharePref: SharePref

    /**
     * Number of wrong PIN and pattern attempts. It is only ever incremented in this class, so from
     * the sixth failure onward every further failure freezes the input again.
     */
    private var mCount = 0
    /**
     * True when the intent marks the lock as shown over another app; this picks between finishing
     * the task and opening HomeActivity, and shows the theme button.
     */
    private var isNotMyApp = false
    /**
     * Loaded in initView and reloaded in onResume, so a theme picked in ThemeActivity updates the
     * background when the user returns.
     */
    private var mCurrentTheme: Theme? = null

    /**
     * initData must run before handleEvent, because the fingerprint click handler uses the
     * lateinit biometricPrompt and promptInfo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        val adView = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadNativeAds(
            this,
            adView,
            R.string.applock_native_lock_screen_id
        )

        initData()
        initView()
        handleEvent()
    }

    /**
     * Reads the launch extras and prepares the biometric prompt. The pattern colour set here is
     * overwritten by the theme colour in initView whenever a theme is found.
     */
    private fun initData() {
        sharePref = SharePref(this)

        findViewById<PatternLockView>(R.id.patternLockView).setRegularLineColor(Settings.getPatternLineColor())

        mLockedPackage = (intent.getStringExtra("PACKAGE_NAME") ?: "")
        isNotMyApp = intent.getBooleanExtra("IS_NOT_MY_APP", false)
        findViewById<ImageView>(R.id.btnOpenTheme).visibility = if (isNotMyApp) VISIBLE else GONE
        // Only success has an effect and unlocks through gotoNextScreen; errors and failed matches
        // just call the superclass, which leaves the PIN or pattern input available.
        biometricPrompt = BiometricPrompt(this@LockScreenActivity, getExecutor(),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence,
                ) {
                    super.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    super.onAuthenticationSucceeded(result)
                    Log.d("1111111", "okeeee")
                    gotoNextScreen()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })

        // Requires an explicit confirmation after a match and offers a Cancel button as the
        // negative action.
        promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential").setNegativeButtonText("Cancel")
            .setConfirmationRequired(true).build()
    }

    /**
     * Back sends the user to the launcher instead of closing this screen, so the lock screen is
     * not simply dismissed. The activity itself is not finished here.
     */
    override fun handleOnBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    /**
     * Opens the camera only when both the view and the permission are present, matching the checks
     * in onPause and onDestroy. Any exception from the camera, the DAO or Glide is printed and the
     * rest of the step is skipped.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (findViewById<CameraView>(R.id.cameraView) != null && MyApplication.isCameraPermissionGranted(
                    this
                )
            ) {
                findViewById<CameraView>(R.id.cameraView)?.open()
            }

            // Queried again here so that the background matches the current theme after returning
            // from ThemeActivity.
            mCurrentTheme = getThemeDao().getCurrentTheme(Settings.getCurrentThemeId())

            Glide.with(this).load(mCurrentTheme?.getBgTheme(this@LockScreenActivity))
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(object : CustomTarget<Drawable?>() {
                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable?>?,
                    ) {
                        findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Releases the camera while the screen is not in the foreground; onResume opens it again.
     */
    override fun onPause() {
        super.onPause()

        if (findViewById<CameraView>(R.id.cameraView) != null && MyApplication.isCameraPermissionGranted(
                this
            )
        ) {
            findViewById<CameraView>(R.id.cameraView)?.close()
        }
        Log.d("99999", "clearAppFromRecents")
    }

    override fun onDestroy() {
        super.onDestroy()

        if (findViewById<CameraView>(R.id.cameraView) != null && MyApplication.isCameraPermissionGranted(
                this
            )
        ) {
            findViewById<CameraView>(R.id.cameraView)?.destroy()
        }
    }

    private fun gotoHomeScreen() {
        startActivity(Intent(this, HomeActivity::class.java))
    }

    /**
     * Applies the theme colour and decides which input methods are visible. PIN and pattern views
     * follow Settings independently, and the keypad receives an adapter only when a theme exists,
     * because the adapter needs the theme's content colour.
     */
    @SuppressLint("SetTextI18n")
    private fun initView() {
        mCurrentTheme = getThemeDao().getCurrentTheme(Settings.getCurrentThemeId())
        if (mCurrentTheme != null) {
            val color = Color.parseColor(mCurrentTheme!!.contentColor)
            findViewById<ImageView>(R.id.btnOpenTheme).setColorFilter(color)
            findViewById<ImageView>(R.id.btnRelockSetting).setColorFilter(color)
            findViewById<ImageView>(R.id.btnFingerPrintLock).setColorFilter(color)
            findViewById<TextView>(R.id.tvDescription).setTextColor(color)
            findViewById<PatternLockView>(R.id.patternLockView).setRegularLineColor(color)
            findViewById<PatternLockView>(R.id.patternLockView).regularCellBackground?.setTint(
                color
            )
            findViewById<PatternLockView>(R.id.patternLockView).selectedCellBackground?.setTint(
                color
            )
        }

        // An icon id of 0 means none is set, and the ivIconApp view is then left as it is.
        if (Settings.getIconAppId() != 0) Glide.with(this).load(Settings.getIconAppId())
            .placeholder(R.drawable.loading).error(R.drawable.ic_logo_app_lock)
            .into(findViewById<ImageView>(R.id.ivIconApp))
        findViewById<TextView>(R.id.tvDescription).text = getInitTitle()
        findViewById<TextView>(R.id.tvForgotPass).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        // Without finger lock the relock button is hidden and the fingerprint button shows the
        // home lock icon; its click handler then opens the relock dialog instead of the biometric
        // prompt.
        if (Settings.isFingerLock()) {
            findViewById<ImageView>(R.id.btnFingerPrintLock).visibility =
                if (isFingerPrintEnabled() && isFingerPrintEnrolled()) VISIBLE else GONE
        } else {
            findViewById<ImageView>(R.id.btnRelockSetting).visibility = GONE
            findViewById<ImageView>(R.id.btnFingerPrintLock).setImageResource(R.drawable.ic_home_lock)
        }
        findViewById<PatternLockView>(R.id.patternLockView).visibility =
            if (Settings.isPatternLock()) VISIBLE else GONE
        findViewById<RecyclerView>(R.id.rvNumber).visibility =
            if (Settings.isPINLock()) VISIBLE else GONE
        findViewById<LinearLayout>(R.id.lnPincode).visibility =
            if (Settings.isPINLock()) VISIBLE else GONE
        findViewById<RecyclerView>(R.id.rvNumber).layoutManager =
            GridLayoutManager(this@LockScreenActivity, 3)

        // With the unshuffled digits the list becomes 1 to 9, RESET, 0, CLEAR, so position 9 is
        // RESET, position 10 is the digit 0 and position 11 is CLEAR, as onItemNumberClick
        // expects.
        val array = mListNumber.toList() as ArrayList<String>
        array.add(9, "RESET")
        array.add(11, "CLEAR")
        // With no current theme mItemNumberAdapter stays null, and randomPinCode and
        // onItemNumberClick then do nothing.
        mCurrentTheme?.let {
            mItemNumberAdapter = NumberAdapter(
                this@LockScreenActivity,
                array,
                this,
                Color.parseColor(it.contentColor)
            )
            findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter
        }

        // For two seconds every 100 ms tick stores Utils.shuffle's result in mListNumber and
        // redraws the keypad, so roughly twenty orders pass by. onFinish redraws once more,
        // leaving the last stored order in place.
        if (Settings.isRandomKeyboard()) {
            object : CountDownTimer(2000, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    mListNumber = Utils.shuffle(mListNumber)
                    randomPinCode()
                }

                override fun onFinish() {
                    randomPinCode()
                }
            }.start()
        }
    }

    /**
     * The branches are checked in order, so pattern with finger comes before pattern alone. PIN
     * without finger gets its own text, and every remaining combination falls to the PIN-or-finger
     * text.
     */
    private fun getInitTitle(): String {
        return when {
            Settings.isPatternLock() && Settings.isFingerLock() -> {
                getString(R.string.txt_use_pattern_or_finger)
            }
            Settings.isPatternLock() -> {
                getString(R.string.txt_draw_your_pattern)
            }
            Settings.isPINLock() && !Settings.isFingerLock() -> {
                getString(R.string.txt_enter_your_pin)
            }
            else -> {
                getString(R.string.txt_use_pin_or_finger)
            }
        }
    }

    /**
     * Rebuilds the adapter's list from mListNumber with RESET and CLEAR at the same fixed
     * positions, so only the digits move while the two control keys stay at cells 9 and 11.
     */
    private fun randomPinCode() {
        Log.d("5556666", mListNumber.size.toString())
        mItemNumberAdapter?.let {
            it.mListNumber = mListNumber.toList() as ArrayList<String>
            it.mListNumber.add(9, "RESET")
            it.mListNumber.add(11, "CLEAR")
            it.notifyDataSetChanged()
        }
    }

    /**
     * Wires the buttons, the pattern view and the camera. The camera listener is added only if
     * permission is already granted at this point.
     */
    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnOpenTheme).setOnClickListener {
            val intent = Intent(this, ThemeActivity::class.java)
            intent.putExtra("IS_NOT_MY_APP", isNotMyApp)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tvForgotPass).setOnClickListener {
            val intent = Intent(this, RecoveryPasscodeActivity::class.java)
            intent.putExtra("IS_FORGOT_PASS", true)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.btnRelockSetting).let {
            it.setOnClickListener {
                showRelockSettingDialog()
            }
        }
        // The same button has two roles: without finger lock it opens the relock dialog, and with
        // finger lock it starts the biometric prompt when the hardware is enabled.
        findViewById<ImageView>(R.id.btnFingerPrintLock).setOnClickListener {
            Utils.setTrackEvent(this, "event_click_finger_print_lock")

            if (!Settings.isFingerLock()) {
                showRelockSettingDialog()
            } else if (isFingerPrintEnabled()) {
                biometricPrompt.authenticate(promptInfo)
            } else {
                showWarning(getString(R.string.txt_your_device_not_supported))
            }
        }

        findViewById<PatternLockView>(R.id.patternLockView).setOnPatternListener(object :
            PatternLockView.OnPatternListener {
            // Compares the drawn pattern's string with the stored one. A mismatch counts as a
            // wrong attempt through setWrongPassword and makes the view show its error state; the
            // listener returns true in both cases.
            override fun onComplete(patternCode: String): Boolean {
                if (patternCode == Settings.getPatternCode()) {
                    gotoNextScreen()
                } else {
                    setWrongPassword()
                    findViewById<PatternLockView>(R.id.patternLockView).onError()
                }
                return true
            }
        })

        // Pictures triggered by takeIntruderAndFreezeLock arrive here and are stored through
        // savePicture; a result without data is dropped.
        if (findViewById<CameraView>(R.id.cameraView) != null && MyApplication.isCameraPermissionGranted(
                this
            )
        ) {
            findViewById<CameraView>(R.id.cameraView)?.addCameraListener(object :
                CameraListener() {
                override fun onPictureTaken(result: PictureResult) {
                    if (result.data == null) {
                        return
                    }
                    this@LockScreenActivity.savePicture(result.data)
                }
            })
        }
    }

    /**
     * Opens a bottom sheet whose three rows reflect the stored relock type, with tick marks on the
     * selected one. Each tap stores the new type, closes the sheet and shows a saved message.
     */
    private fun showRelockSettingDialog() {
        val dialog: Dialog = Utils.onCreateBottomSheetDialog(
            this,
            R.layout.layout_dialog_relock_settings
        )
        // Show the current relock type
        dialog.findViewById<RelativeLayout>(R.id.btnAfterExit)
            .isSelected = Settings.getRelockType() == Constants.AFTER_EXIT
        dialog.findViewById<RelativeLayout>(R.id.btnAfterScreenOff)
            .isSelected = Settings.getRelockType() == Constants.AFTER_SCREEN_OFF
        dialog.findViewById<RelativeLayout>(R.id.btnCustomTime)
            .isSelected = Settings.getRelockType() == Constants.CUSTOM_TIME
        dialog.findViewById<ImageView>(R.id.btnTick1)
            .setVisibility(if (Settings.getRelockType() == Constants.AFTER_EXIT) VISIBLE else GONE)
        dialog.findViewById<ImageView>(R.id.btnTick2)
            .setVisibility(if (Settings.getRelockType() == Constants.AFTER_SCREEN_OFF) VISIBLE else GONE)
        dialog.findViewById<ImageView>(R.id.btnTick3)
            .setVisibility(if (Settings.getRelockType() == Constants.CUSTOM_TIME) VISIBLE else GONE)

        // Handle click
        dialog.findViewById<RelativeLayout>(R.id.btnAfterExit).setOnClickListener {
            // Only this row clears the other rows first; the sheet is dismissed straight after the
            // tap in all three cases.
            resetViewDialog(dialog)
            dialog.findViewById<ImageView>(R.id.btnTick1).setVisibility(VISIBLE)
            dialog.findViewById<RelativeLayout>(R.id.btnAfterExit).isSelected = true
            Settings.setRelockType(Constants.AFTER_EXIT)
            dialog.dismiss()
            showSuccess(this, R.string.txt_saved)
        }
        dialog.findViewById<RelativeLayout>(R.id.btnAfterScreenOff).setOnClickListener {
            dialog.findViewById<RelativeLayout>(R.id.btnAfterScreenOff).isSelected =
                true
            dialog.findViewById<ImageView>(R.id.btnTick2).visibility = VISIBLE
            Settings.setRelockType(Constants.AFTER_SCREEN_OFF)
            dialog.dismiss()
            showSuccess(this, R.string.txt_saved)
        }
        dialog.findViewById<RelativeLayout>(R.id.btnCustomTime).setOnClickListener {
            dialog.findViewById<RelativeLayout>(R.id.btnCustomTime).isSelected =
                true
            dialog.findViewById<ImageView>(R.id.btnTick3).visibility = VISIBLE
            Settings.setRelockType(Constants.CUSTOM_TIME)
            dialog.dismiss()
            showSuccess(this, R.string.txt_saved)
        }
        dialog.show()
    }

    /**
     * Deselects all three relock rows and hides their ticks; INVISIBLE keeps each tick's space in
     * the row.
     */
    private fun resetViewDialog(dialog: Dialog) {
        dialog.findViewById<RelativeLayout>(R.id.btnAfterExit).isSelected = false
        dialog.findViewById<RelativeLayout>(R.id.btnAfterScreenOff).isSelected = false
        dialog.findViewById<RelativeLayout>(R.id.btnCustomTime).isSelected = false

        dialog.findViewById<ImageView>(R.id.btnTick1).visibility = INVISIBLE
        dialog.findViewById<ImageView>(R.id.btnTick2).visibility = INVISIBLE
        dialog.findViewById<ImageView>(R.id.btnTick3).visibility = INVISIBLE
    }

    /**
     * When shown over another app, it records the unlocked package in both SharePref and Settings,
     * marks it as not locking in the app table if a package is known, and closes every activity in
     * this task. Otherwise it opens HomeActivity and leaves this activity in place.
     */
    private fun gotoNextScreen() {
        if (isNotMyApp) {
            sharePref.setValueString("LAST_PACKAGE_LOCKED", mLockedPackage)
            Settings.setLastLoadPkgName(mLockedPackage)
            if (mLockedPackage != "") {
                getAppDao().updateLockingApp(mLockedPackage, false)
            }
            finishAffinity()
        } else gotoHomeScreen()
    }

    /**
     * Appends text to mPassWord, redraws the dots and checks a complete entry. CLEAR also calls it
     * with the shortened entry after emptying mPassWord, so text can be several characters or
     * empty.
     */
    private fun setPassWord(text: String) {
        // A full entry waits for its reset; a tap then is no new attempt.
        if (mPassWord.length == mMaxLengthPassword) return
        if (mPassWord.length < mMaxLengthPassword) {
            mPassWord += text

            // All dots are cleared first, and then exactly as many are lit as there are
            // characters. For example, an entry of "73" lights ivDot1 and ivDot2.
            resetPassWord()
            when (mPassWord.length) {
                // Reached when CLEAR removes the only digit and text is empty; the dots stay
                // cleared.
                0 -> {
                    mPassWord = ""
                }
                1 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                }
                2 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                }
                3 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                }
                4 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(
                        R.drawable.bg_password_white_enable
                    )
                }
            }
        }

        // A complete entry is checked at once. A match unlocks, and the entry stays full, so the
        // guard at the top ignores further taps.
        if (mPassWord.length == mMaxLengthPassword) {
            if (mPassWord == Settings.getPassword()) {
                gotoNextScreen()
            } else {
                // The wrong-PIN dots from setWrongPin stay visible for 800 ms before this clears
                // them and the entry. Until then the entry is full, so digit taps are ignored.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        resetPassWord()
                        mPassWord = ""
                    }, 800
                )
                setWrongPin()
            }
        }
    }


    /**
     * Marks all four dots with the wrong-PIN drawable and shows a warning, then counts the
     * attempt.
     */
    private fun setWrongPin() {
        showWarning(this, R.string.txt_pin_dot_not_match)
        findViewById<ImageView>(R.id.ivDot1).setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        findViewById<ImageView>(R.id.ivDot2).setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        findViewById<ImageView>(R.id.ivDot3).setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        findViewById<ImageView>(R.id.ivDot4).setImageResource(
            R.drawable.bg_circle_wrong_pin
        )

        takeIntruderAndFreezeLock()
    }

    /**
     * Shared by wrong PINs and wrong patterns. It increments mCount before any check, so with a
     * maximum of 3 the third failure is the first that can take a picture.
     */
    private fun takeIntruderAndFreezeLock() {
        Log.d("66666", (++mCount).toString())
        // The picture needs the selfie setting, enough failures, camera permission and the camera
        // view. Once mCount has reached the maximum, every later failure takes another picture.
        if (Settings.isIntruderSelfie() && mCount >= Settings.getMaxWrongTimes()
            && MyApplication.isCameraPermissionGranted(this) && findViewById<CameraView>(R.id.cameraView) != null
        ) {
            findViewById<CameraView>(R.id.cameraView)?.takePicture()
            Settings.setTakenIntruderSelfie(true)
        }

        // From the sixth failure onward, both the main input and the PIN row are hidden and the
        // 30-second countdown is started; mHandler restores them when it ends.
        if (mCount > 5) {
            findViewById<FrameLayout>(R.id.lnMain).visibility = GONE
            findViewById<LinearLayout>(R.id.lnPincode).visibility = GONE
            mTimerOverWrongTimes.start()

            // The warning time is stored only when intruder selfies are off.
            if (!Settings.isIntruderSelfie()) {
                Settings.setTimeWarning(System.currentTimeMillis())
            }
        }
    }

    /**
     * Used for wrong patterns; it makes the description visible so that the retry countdown can
     * show there if the lock freezes.
     */
    private fun setWrongPassword() {
        findViewById<TextView>(R.id.tvDescription).visibility = VISIBLE
        showWarning(this, R.string.txt_wrong_password)
        takeIntruderAndFreezeLock()
    }


    /**
     * Sets all four dots to the empty drawable; the entry string itself is left to the caller.
     */
    private fun resetPassWord() {
        findViewById<ImageView>(R.id.ivDot1).setImageResource(
            R.drawable.bg_empty_password_white
        )
        findViewById<ImageView>(R.id.ivDot2).setImageResource(
            R.drawable.bg_empty_password_white
        )
        findViewById<ImageView>(R.id.ivDot3).setImageResource(
            R.drawable.bg_empty_password_white
        )
        findViewById<ImageView>(R.id.ivDot4).setImageResource(
            R.drawable.bg_empty_password_white
        )
    }

    /**
     * Position 11 is CLEAR and drops the last digit; position 9 is RESET and leaves the entry
     * unchanged. Any other position enters the label that the adapter currently shows there, so a
     * shuffled keypad still enters the digit the user sees.
     */
    override fun onItemNumberClick(position: Int) {
        if (position == 11) {
            if (mPassWord.isNotEmpty()) {
                // For example, "581" becomes "58": mPassWord is emptied and setPassWord("58")
                // rebuilds it, lighting two dots without checking the password.
                val shortened = mPassWord.substring(0, mPassWord.length - 1)
                mPassWord = ""
                setPassWord(shortened)
            }
            return
        } else if (position != 9) {
            mItemNumberAdapter?.let {
                val digit = it.mListNumber[position]
                setPassWord(digit)
            }
        }
    }
}

/*
 * Builds a full-screen PIN or pattern lock overlay that is shown through a WindowManager rather
 * than an activity, and removes it once the right code is entered. The constructor inflates the
 * layout and then, in order, loads the theme background, sets which input is visible from
 * Settings, and wires the listeners. Pattern and PIN failures share one attempt counter. That
 * counter can trigger an intruder picture from the camera view and, past five failures, a
 * 30-second freeze; the freeze is driven by a CountDownTimer whose finish posts message 100 to a
 * main-thread Handler. Keypad taps arrive through onItemNumberClick and build up in a
 * four-character buffer that is checked against Settings.getPassword().
 */
package com.cyrivia.applock.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.ads.MyApplication
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.extension.savePicture
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.lockscreen.BiometricPromptActivity
import com.cyrivia.applock.service.LockScreenService
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult

/**
 * Acts as the keypad's OnItemNumberListener, so the NumberAdapter built in initView reports taps
 * back to onItemNumberClick.
 */
class LockScreenView(
    private val mContext: Context,
    private val mWindowManager: WindowManager
) : OnItemNumberListener {

    /**
     * Root of the overlay; it is null after hideLockScreenView, which turns every later ?. lookup
     * into a no-op and makes a second hide do nothing.
     */
    private var mLockScreenView: View? = null
    /**
     * Digits typed so far; never longer than mMaxLengthPassword because setPassWord refuses input
     * once the buffer is full.
     */
    private var mPassWord = ""
    /**
     * Counts wrong pattern and PIN attempts together; it is incremented in
     * takeIntruderAndFreezeLock and not reset anywhere in this class, so the threshold checks stay
     * true once crossed.
     */
    private var mCount = 0
    private var mCurrentTheme: Theme? = null
    /**
     * Digit order shown on the keypad; the random-keyboard timer replaces it with shuffled copies,
     * and randomPinCode adds the two control keys to a fresh list each time, so this array keeps
     * exactly ten digits.
     */
    private var mListNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    /**
     * Matches the four dot views ivDot1 to ivDot4 that setPassWord lights.
     */
    private var mMaxLengthPassword = 4
    private lateinit var sharePref: SharePref
    private lateinit var mItemNumberAdapter: NumberAdapter
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    init {
        // Inflated first because initData, initView and handleEvent all look up views through
        // mLockScreenView.
        mLockScreenView = View.inflate(
            mContext,
            R.layout.activity_lock_screen, null
        )
        // Immersive sticky fullscreen with hidden navigation keeps the system bars out of the way
        // over the lock.
        mLockScreenView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
        initData()
        initView()
        handleEvent()
    }

    // Restores the lock UI once the wrong-attempt lockout has elapsed
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only message 100, sent by mTimerOverWrongTimes.onFinish, ends the freeze: it shows
            // again the panels hidden in takeIntruderAndFreezeLock, brings back the PIN row only
            // when PIN lock is on, and puts the normal prompt in place of the countdown.
            if (msg.what == 100) {
                mLockScreenView?.findViewById<FrameLayout>(R.id.lnMain)?.visibility =
                    View.VISIBLE

                mLockScreenView?.findViewById<LinearLayout>(R.id.lnPincode)?.visibility =
                    if (Settings.isPINLock) View.VISIBLE else View.GONE
                mLockScreenView?.findViewById<TextView>(R.id.tvDescription)?.text = getInitTitle()
                mTimerOverWrongTimes.cancel()
            }
        }
    }

    /**
     * Thirty-second lockout that ticks once a second; takeIntruderAndFreezeLock starts it after
     * more than five wrong attempts.
     */
    private val mTimerOverWrongTimes: CountDownTimer =
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.d(
                    "555555555",
                    (mLockScreenView?.findViewById<TextView>(R.id.tvDescription) != null).toString()
                )
                if (mLockScreenView?.findViewById<TextView>(R.id.tvDescription) != null) {
                    val res = mContext.getString(R.string.txt_retry_in)
                    // Whole seconds left, e.g. 29400 ms gives 29, are put into the retry text,
                    // which is then rendered as HTML.
                    val desc = String.format(res, (millisUntilFinished / 1000).toString())
                    mLockScreenView?.findViewById<TextView>(R.id.tvDescription)?.text =
                        HtmlCompat.fromHtml(
                            desc,
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                }
            }

            override fun onFinish() {
                mHandler.sendEmptyMessage(100)
            }
        }

    /**
     * Picks the prompt by priority: pattern with fingerprint, then pattern alone, then PIN, and
     * otherwise the PIN-or-fingerprint text; initView builds the same choice inline.
     */
    private fun getInitTitle(): String {
        return if (Settings.isPatternLock && Settings.isFingerLock) {
            mContext.getString(R.string.txt_use_pattern_or_finger)
        } else if (Settings.isPatternLock) {
            mContext.getString(R.string.txt_draw_your_pattern)
        } else if (Settings.isPINLock) {
            mContext.getString(R.string.txt_enter_your_pin)
        } else {
            mContext.getString(R.string.txt_use_pin_or_finger)
        }
    }

    private fun initData() {
        sharePref = SharePref(mContext)
        // Theme looked up by the saved id; it supplies the background and the keypad content
        // colour used in initView.
        mCurrentTheme = ThemeDatabase.getInstance(mContext).themeDao()
            .getCurrentTheme(Settings.currentThemeId)

        // Glide loads asynchronously, so the background is set on layoutMain only when the
        // drawable arrives; onLoadCleared leaves the last background in place.
        Glide.with(mContext).load(mCurrentTheme?.getBgTheme(mContext))
            .into(object : CustomTarget<Drawable?>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    mLockScreenView?.findViewById<ConstraintLayout>(R.id.layoutMain)
                        ?.background = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })


        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(true)
            .build()
    }

    private fun initView() {
        val lockIconId = Settings.getIconAppId()
        // The icon loads only for a nonzero id and when the layout has ivIconApp; the loading
        // drawable shows in the meantime and the app logo shows on error.
        if (lockIconId != 0 && mLockScreenView?.findViewById<ImageView>(R.id.ivIconApp) != null) {
            Glide.with(mContext)
                .load(Settings.getIconAppId())
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_logo_app_lock)
                .into(mLockScreenView!!.findViewById(R.id.ivIconApp))
        }
        mLockScreenView?.findViewById<TemplateView>(R.id.myTemplate)?.visibility = View.GONE

        val mInitTitle =
            if (Settings.isPatternLock && Settings.isFingerLock) mContext.getString(R.string.txt_use_pattern_or_finger)
            else if (Settings.isPatternLock) mContext.getString(R.string.txt_draw_your_pattern)
            else if (Settings.isPINLock) mContext.getString(R.string.txt_enter_your_pin)
            else mContext.getString(R.string.txt_use_pin_or_finger)

        mLockScreenView?.findViewById<TextView>(R.id.tvDescription)?.text = mInitTitle
        mLockScreenView?.findViewById<TextView>(R.id.tvForgotPass)?.paintFlags =
            Paint.UNDERLINE_TEXT_FLAG

        mLockScreenView?.findViewById<ImageView>(R.id.btnRelockSetting)?.visibility = View.GONE
        mLockScreenView?.findViewById<ImageView>(R.id.btnFingerPrintLock)?.visibility =
            View.VISIBLE
        // Only the input that matches Settings is shown: the pattern view for pattern lock, and
        // the keypad and dot row for PIN lock.
        mLockScreenView?.findViewById<PatternLockView>(R.id.patternLockView)?.visibility =
            if (Settings.isPatternLock) View.VISIBLE else View.GONE
        mLockScreenView?.findViewById<RecyclerView>(R.id.rvNumber)?.visibility =
            if (Settings.isPINLock) View.VISIBLE else View.GONE
        mLockScreenView?.findViewById<LinearLayout>(R.id.lnPincode)?.visibility =
            if (Settings.isPINLock) View.VISIBLE else View.GONE
        mLockScreenView?.findViewById<RecyclerView>(R.id.rvNumber)?.layoutManager = GridLayoutManager(
            mContext, 3
        )
        // Ten digits plus two control keys in a 3-column grid give four rows: positions 0 to 8
        // hold the first nine digits, 9 is RESET, 10 is the last digit and 11 is CLEAR, which are
        // the positions onItemNumberClick relies on.
        val list: List<String> = mListNumber.toList()
        val mNewListNumber: ArrayList<String> = ArrayList<String>(list)
        mNewListNumber.add(9, "RESET")
        mNewListNumber.add(11, "CLEAR")
        mItemNumberAdapter = NumberAdapter(
            mContext,
            mNewListNumber,
            this, Color.parseColor(mCurrentTheme?.contentColor)
        )
        mLockScreenView?.findViewById<RecyclerView>(R.id.rvNumber)?.adapter = mItemNumberAdapter

        // For a random keyboard the layout is reshuffled every 100 ms for 2 s, about twenty times,
        // and onFinish redraws the last shuffle without shuffling again.
        if (Settings.isRandomKeyboard) {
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
     * Rebuilds the adapter list from mListNumber with RESET and CLEAR at 9 and 11, so the keypad
     * keeps its control keys wherever the digits move.
     */
    private fun randomPinCode() {
        Log.d("5556666", mListNumber.size.toString())
        val list: List<String> = mListNumber.toList()
        mItemNumberAdapter.mListNumber = ArrayList<String>(list)
        mItemNumberAdapter.mListNumber.add(9, "RESET")
        mItemNumberAdapter.mListNumber.add(11, "CLEAR")
        mItemNumberAdapter.notifyDataSetChanged()
    }

    private fun handleEvent() {
        mLockScreenView?.apply {
            findViewById<ImageView>(R.id.btnFingerPrintLock)?.setOnClickListener {
                mContext.apply {
                    // Starting an activity from a context that is not an activity needs
                    // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK also clears any existing task for it.
                    val mIntent =
                        Intent(this, BiometricPromptActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    mContext.startActivity(mIntent)
                }
            }

            findViewById<PatternLockView>(R.id.patternLockView)?.setOnPatternListener(object :
                PatternLockView.OnPatternListener {
                override fun onComplete(patternCode: String): Boolean {
                    // A matching pattern removes the overlay; a wrong one counts as a failed
                    // attempt and puts the pattern view into its error state.
                    if (patternCode == Settings.patternCode) {
                        hideLockScreenView()
                    } else {
                        setWrongPassword()
                        mLockScreenView?.findViewById<PatternLockView>(R.id.patternLockView)?.onError()
                    }
                    return true
                }
            })

            if (findViewById<CameraView>(R.id.cameraView) != null) {
                // The picture listener is attached only with camera permission, so takePicture
                // results from takeIntruderAndFreezeLock reach savePicture; a result without data
                // is dropped.
                if (MyApplication.isCameraPermissionGranted(mContext)) {
                    mLockScreenView?.findViewById<CameraView>(R.id.cameraView)
                        ?.addCameraListener(object : CameraListener() {
                            override fun onPictureTaken(result: PictureResult) {
                                val data = result.data ?: return
                                mContext.savePicture(data)
                            }
                        })
                    // The overlay has no activity lifecycle, so its camera opens with the view.
                    mLockScreenView?.findViewById<CameraView>(R.id.cameraView)?.open()
                }
            }
        }
    }

    private fun hideLockScreenView() {
        // The camera is destroyed before the view leaves the window. The service's reference is
        // cleared along with this one, so neither keeps the removed view.
        if (mLockScreenView != null && mWindowManager != null) {
            mLockScreenView?.findViewById<CameraView>(R.id.cameraView)?.destroy()
            mWindowManager.removeView(mLockScreenView)
            mLockScreenView = null
            if (mContext is LockScreenService) {
                mContext.mLockScreenView = null
            }
        }
    }

    /**
     * Shared failure path for patterns: it shows the description, warns, and counts the attempt.
     */
    private fun setWrongPassword() {
        mLockScreenView?.findViewById<TextView>(R.id.tvDescription)?.visibility = View.VISIBLE

        showWarning(mContext, R.string.txt_wrong_password)
        takeIntruderAndFreezeLock()
    }

    // Counts a wrong PIN or pattern, as LockScreenActivity.takeIntruderAndFreezeLock does.
    private fun takeIntruderAndFreezeLock() {
        mCount++
        Log.d("66666", mCount.toString())
        // A picture is taken on each wrong attempt from maxWrongTimes onward, e.g. with a
        // threshold of 3 on the third, fourth and later failures, as long as permission is granted
        // and the layout has a camera view.
        if (Settings.isIntruderSelfie && mCount >= Settings.maxWrongTimes) {
            if (MyApplication.isCameraPermissionGranted(mContext)) {
                if (mLockScreenView?.findViewById<CameraView>(R.id.cameraView) != null) {
                    mLockScreenView?.findViewById<CameraView>(R.id.cameraView)?.takePicture()
                    Settings.setTakenIntruderSelfie(true)
                }
            }
        }
        // From the sixth failure the input panels are hidden and the countdown starts; mHandler
        // restores them when it ends.
        if (mCount > 5) {
            mLockScreenView?.findViewById<FrameLayout>(R.id.lnMain)?.visibility = View.GONE
            mLockScreenView?.findViewById<LinearLayout>(R.id.lnPincode)?.visibility = View.GONE
            mTimerOverWrongTimes.start()
        }
    }

    /**
     * Empties all four dots; setPassWord calls it before lighting the first n again.
     */
    private fun resetPassWord() {
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
            ?.setImageResource(R.drawable.bg_empty_password_white)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot2)
            ?.setImageResource(R.drawable.bg_empty_password_white)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot3)
            ?.setImageResource(R.drawable.bg_empty_password_white)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot4)
            ?.setImageResource(R.drawable.bg_empty_password_white)
    }

    private fun setPassWord(input: String) {
        // A full entry waits for its reset; a tap then is no new attempt.
        if (mPassWord.length == mMaxLengthPassword) return
        // Appends the input, which can be several characters when called from the backspace path,
        // then lights one dot per character.
        if (mPassWord.length < mMaxLengthPassword) {
            mPassWord += input
            resetPassWord()
            when (mPassWord.length) {
                // Reached only when the input was empty, as when backspace removes the last digit.
                0 -> {
                    mPassWord = ""
                }
                1 -> {
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                }
                2 -> {
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot2)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                }
                3 -> {
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot2)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot3)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                }
                4 -> {
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot2)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot3)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                    mLockScreenView?.findViewById<ImageView>(R.id.ivDot4)
                        ?.setImageResource(R.drawable.bg_password_white_enable)
                }
            }
        }

        // A full entry is checked at once: a match removes the overlay; otherwise the dots switch
        // to the wrong state and the buffer is cleared 800 ms later.
        if (mPassWord.length == mMaxLengthPassword) {
            if (mPassWord == Settings.getPassword()) hideLockScreenView()
            else {
                // Posted before setWrongPin runs but fires later, so the red dots stay visible for
                // 800 ms before they empty.
                Handler(Looper.getMainLooper()).postDelayed({
                    resetPassWord()
                    mPassWord = ""
                }, 800)
                setWrongPin()
            }
        }
    }

    /**
     * PIN failure path: it warns, marks all four dots wrong and counts the attempt toward the
     * selfie and freeze thresholds.
     */
    private fun setWrongPin() {
        showWarning(mContext, R.string.txt_pin_dot_not_match)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot1)
            ?.setImageResource(R.drawable.bg_circle_wrong_pin)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot2)
            ?.setImageResource(R.drawable.bg_circle_wrong_pin)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot3)
            ?.setImageResource(R.drawable.bg_circle_wrong_pin)
        mLockScreenView?.findViewById<ImageView>(R.id.ivDot4)
            ?.setImageResource(R.drawable.bg_circle_wrong_pin)
        takeIntruderAndFreezeLock()
    }

    override fun onItemNumberClick(position: Int) {
        // Position 11 is the "CLEAR" key (backspace); position 9 ("RESET") is ignored
        if (position == 11) {
            // Backspace rebuilds the buffer: with 123 typed, it empties the buffer and re-enters
            // 12, lighting two dots; with 1 typed, re-entering the empty string leaves no dots.
            if (mPassWord.isNotEmpty()) {
                val subPass = mPassWord.substring(0, mPassWord.length.minus(1))
                mPassWord = ""
                setPassWord(subPass)
            }
        } else if (position != 9) {
            // The digit is read from the adapter's current list, so a tap maps to the label shown
            // even after shuffling.
            val digits = mItemNumberAdapter.mListNumber[position]
            setPassWord(digits)
        }
    }

    /**
     * Root view for whoever adds it to the window; null once the overlay has been hidden.
     */
    val view: View?
        get() = mLockScreenView
}

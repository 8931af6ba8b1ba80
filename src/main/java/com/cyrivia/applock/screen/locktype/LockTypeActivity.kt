/*
 * Runs the first-time lock setup screen. The user first accepts or declines fingerprint unlock,
 * then chooses and confirms either a pattern or a four-digit PIN. Setup has two steps: the first
 * entry is held in memory, the step indicator and title switch to confirmation, and a matching
 * second entry is written to Settings with its lock type before gotoNextScreen moves on. Pattern
 * input arrives through the PatternLockView listener, while PIN digits come from the NumberAdapter
 * grid through onItemNumberClick into setPassWord. The mode flag, the two entry strings and the
 * dot images are state that the handlers read and reset.
 */
package com.cyrivia.applock.screen.locktype

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.extension.isFingerPrintEnabled
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.PatternLockView

class LockTypeActivity : BaseActivity(), OnItemNumberListener {
    /**
     * Each of these getters calls findViewById on every access rather than caching the view, so
     * they are only usable after setContentView in onCreate.
     */
    private val patternLockView: PatternLockView get() = findViewById(R.id.patternLockView)
    private val rvNumber: RecyclerView get() = findViewById(R.id.rvNumber)
    private val btnSwitchType: LinearLayout get() = findViewById(R.id.btnSwitchType)
    private val btnCancel: Button get() = findViewById(R.id.btnCancel)
    private val btnOk: Button get() = findViewById(R.id.btnOk)
    private val layoutTitle: LinearLayout get() = findViewById(R.id.layoutTitle)
    private val btnReset: Button get() = findViewById(R.id.btnReset)
    private val lineStep1: ImageView get() = findViewById(R.id.lineStep1)
    private val ivStep2: ImageView get() = findViewById(R.id.ivStep2)
    private val tvDescription: TextView get() = findViewById(R.id.tvDescription)
    private val lnPincode: LinearLayout get() = findViewById(R.id.lnPincode)
    private val ivSwitch: ImageView get() = findViewById(R.id.ivSwitch)
    private val tvTitle: TextView get() = findViewById(R.id.tvTitle)
    private val ivDot1: ImageView get() = findViewById(R.id.ivDot1)
    private val ivDot2: ImageView get() = findViewById(R.id.ivDot2)
    private val ivDot3: ImageView get() = findViewById(R.id.ivDot3)
    private val ivDot4: ImageView get() = findViewById(R.id.ivDot4)

    /**
     * True shows the pattern grid and false shows the PIN keypad; it starts in pattern mode to
     * match showSetUpPassView.
     */
    private var mIsPatternLock = true
    private lateinit var mItemNumberAdapter: NumberAdapter
    /**
     * In pattern mode this holds the first drawn pattern, but in PIN mode it holds the digits
     * currently being typed.
     */
    private var mPassWord = ""
    /**
     * Only PIN mode uses this: it keeps the first complete four-digit PIN while the confirmation
     * is typed.
     */
    private var mConfirmPass = ""
    /**
     * Laid out in a three-column grid, so the twelve labels form four rows and RESET and CLEAR
     * land at positions 9 and 11, which onItemNumberClick relies on.
     */
    private var mListNumber = arrayOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "RESET",
        "0",
        "CLEAR"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_type2)
        initView()
        handleEvent()
    }

    private fun initView() {
        patternLockView.setRegularLineColor(Settings.patternLineColor)

        rvNumber.layoutManager = GridLayoutManager(this, 3)
        // This activity is passed both as the context and as the OnItemNumberListener that
        // receives key taps.
        mItemNumberAdapter = NumberAdapter(
            this, mListNumber.toList() as ArrayList<String>, this, -1
        )
        rvNumber.adapter = mItemNumberAdapter

        // Devices with fingerprint enabled first see the activate-fingerprint prompt; its OK and
        // Cancel handlers then lead to the same pattern/PIN setup view.
        if (isFingerPrintEnabled()) showFingerPrintView() else showSetUpPassView()
    }

    private fun showFingerPrintView() {
        btnSwitchType.visibility = View.GONE
        btnCancel.visibility = View.VISIBLE
        btnOk.visibility = View.VISIBLE
        patternLockView.visibility = View.GONE
        layoutTitle.visibility = View.GONE
        tvDescription.setText(R.string.txt_activate_fingerprint)
    }

    private fun showSetUpPassView() {
        btnSwitchType.visibility = View.VISIBLE
        btnCancel.visibility = View.GONE
        btnOk.visibility = View.INVISIBLE
        patternLockView.visibility = View.VISIBLE
        layoutTitle.visibility = View.VISIBLE
        tvDescription.setText(R.string.txt_connect)
    }

    private fun handleEvent() {
        btnOk.setOnClickListener {
            // Records the choice and continues to pattern or PIN setup; Cancel does the same with
            // false.
            Settings.fingerLock = true
            showSetUpPassView()
        }
        btnCancel.setOnClickListener {
            Settings.fingerLock = false
            showSetUpPassView()
        }
        btnReset.setOnClickListener {
            // Starts over from step one: both stored entries are discarded, the step line and
            // second step icon return to their unselected look, and switching modes is allowed
            // again.
            mConfirmPass = ""
            mPassWord = ""
            lineStep1.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.color_step_line_step
                )
            )
            ivStep2.setImageResource(R.drawable.ic_step_2_unselected)
            btnReset.visibility = View.GONE
            btnSwitchType.visibility = View.VISIBLE
            // Called without toggling mIsPatternLock, so it reapplies the current mode's views and
            // title, replacing the confirm title set by setConfirmPassView.
            switchLockView()
        }

        btnSwitchType.setOnClickListener {
            // Toggling drops any partial entry because switchLockView clears mPassWord.
            mIsPatternLock = !mIsPatternLock
            switchLockView()
        }

        patternLockView.setOnPatternListener(object : PatternLockView.OnPatternListener {
            override fun onComplete(patternCode: String): Boolean {
                // Patterns shorter than four cells are rejected without touching the stored entry.
                if (patternCode.length < 4) {
                    setWrongCondition()
                    patternLockView.onError()
                } else {
                    // An empty mPassWord means this is the first drawing; it is kept and the
                    // screen moves to the confirm step.
                    if (mPassWord == "") {
                        mPassWord = patternCode
                        patternLockView.clearPattern()
                        setConfirmPassView()
                    } else {
                        // On the second drawing only an exact match of the code string is saved,
                        // with lockType PATTERN; a mismatch keeps the first entry so the
                        // confirmation can be tried again.
                        if (patternCode == mPassWord) {
                            Settings.patternCode = patternCode
                            Settings.lockType = "PATTERN"
                            gotoNextScreen()
                        } else {
                            patternLockView.onError()
                            setWrongPassword()
                        }
                    }
                }
                return true
            }
        })
    }

    private fun gotoNextScreen() {
        var intent: Intent?
        if (RemoteConfig.isShowPremiumBeforeSetupLock) {
            intent = Intent(this, ConcernAppActivity::class.java)
        } else {
            intent = Intent(this, PremiumActivity::class.java)
            intent.putExtra("FROM_SCREEN", true)
        }
        showAds(intent)
    }

    private fun switchLockView() {
        // Only the current entry is cleared here; the reset handler clears mConfirmPass before it
        // calls this.
        mPassWord = ""
        patternLockView.visibility = if (mIsPatternLock) View.VISIBLE else View.GONE
        tvDescription.visibility = if (mIsPatternLock) View.VISIBLE else View.GONE
        rvNumber.visibility = if (!mIsPatternLock) View.VISIBLE else View.GONE
        // The PIN dots row is shown exactly when the pattern view is hidden.
        lnPincode.visibility = if (mIsPatternLock) View.GONE else View.VISIBLE
        if (mIsPatternLock) {
            ivSwitch.setImageResource(R.drawable.ic_pin_shape)
            tvTitle.text = getString(R.string.txt_setup_pattern)
        } else {
            ivSwitch.setImageResource(R.drawable.ic_pattern_shape)
            tvTitle.text = getString(R.string.txt_set_up_new_pin)
        }
    }

    private fun setPassWord(text: String) {
        // Appends only while fewer than four digits are held. For example, with "12" held, a tap
        // on 3 gives "123", resetPassWord empties all dots, and the first three are filled again.
        if (mPassWord.length < 4) {
            mPassWord += text
            resetPassWord()
            when (mPassWord.length) {
                // Reached when the CLEAR key removes the only digit, because it then calls this
                // with an empty string.
                0 -> {
                    mPassWord = ""
                }
                1 -> {
                    ivDot1.setImageResource(R.drawable.bg_password_black_enable)
                }
                2 -> {
                    ivDot1.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot2.setImageResource(R.drawable.bg_password_black_enable)
                }
                3 -> {
                    ivDot1.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot2.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot3.setImageResource(R.drawable.bg_password_black_enable)
                }
                4 -> {
                    ivDot1.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot2.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot3.setImageResource(R.drawable.bg_password_black_enable)
                    ivDot4.setImageResource(R.drawable.bg_password_black_enable)
                }
            }
        }
        // Checked outside the length guard so a four-digit entry is acted on right away.
        if (mPassWord.length == 4) {
            // First complete PIN: move it into mConfirmPass, empty the entry and the dots, and
            // show the confirm step.
            if (mConfirmPass == "") {
                setConfirmPassView()
                mConfirmPass = mPassWord
                mPassWord = ""
                resetPassWord()
            } else {
                if (mPassWord == mConfirmPass) {
                    Settings.password = mPassWord
                    Settings.lockType = "PIN_CODE"
                    gotoNextScreen()
                } else {
                    // The wrong-pin dots from setWrongPin stay visible for 800 ms before the dots
                    // and entry are cleared. Until then the entry stays at four digits, so another
                    // key tap repeats this comparison.
                    Handler(Looper.getMainLooper()).postDelayed({
                        resetPassWord()
                        mPassWord = ""
                    }, 800)
                    setWrongPin()
                }
            }
        }
    }

    private fun setConfirmPassView() {
        tvTitle.text = getString(R.string.txt_confirm_password)
        lineStep1.setColorFilter(ContextCompat.getColor(this, R.color.color_step_selected))
        ivStep2.setImageResource(R.drawable.ic_step_2)
        btnReset.visibility = View.VISIBLE
        btnSwitchType.visibility = View.GONE
    }

    private fun resetPassWord() {
        ivDot1.setImageResource(R.drawable.bg_empty_password_black)
        ivDot2.setImageResource(R.drawable.bg_empty_password_black)
        ivDot3.setImageResource(R.drawable.bg_empty_password_black)
        ivDot4.setImageResource(R.drawable.bg_empty_password_black)
    }

    private fun setWrongCondition() {
        if (tvDescription != null) {
            tvDescription.setTextColor(Color.RED)
            val shakeAnimation: Animation =
                AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
            tvDescription.startAnimation(shakeAnimation)
            // After 500 ms the text color returns to gray while the shake animation plays on the
            // same view.
            tvDescription.postDelayed({
                tvDescription.setTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.text_gray_color
                    )
                )
            }, 500)
        }
    }

    private fun setWrongPin() {
        // Shows a warning and paints all four dots in the wrong state; the delayed task in
        // setPassWord clears them.
        showWarning(R.string.txt_pin_dot_not_match)
        ivDot1.setImageResource(R.drawable.bg_circle_wrong_pin)
        ivDot2.setImageResource(R.drawable.bg_circle_wrong_pin)
        ivDot3.setImageResource(R.drawable.bg_circle_wrong_pin)
        ivDot4.setImageResource(R.drawable.bg_circle_wrong_pin)
    }

    private fun setWrongPassword() {
        if (tvDescription != null) {
            // Unlike setWrongCondition, this also swaps the message and restores the connect
            // prompt after 500 ms.
            tvDescription.setText(R.string.txt_please_try_again)
            tvDescription.setTextColor(Color.RED)
            val shakeAnimation: Animation =
                AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
            tvDescription.startAnimation(shakeAnimation)
            tvDescription.postDelayed({
                tvDescription.setText(R.string.txt_connect)
                tvDescription.setTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.text_gray_color
                    )
                )
            }, 500)
        }
    }

    override fun onItemNumberClick(position: Int) {
        // Position 9 is the RESET key, position 11 the CLEAR (backspace) key
        when (position) {
            9 -> {
                mPassWord = ""
                resetPassWord()
            }
            11 -> {
                if (mPassWord.isNotEmpty()) {
                    // Backspace clears the entry and replays all but the last digit through
                    // setPassWord, which redraws the dots; for example "123" becomes "12" with two
                    // dots filled.
                    val newPass = mPassWord.substring(0, mPassWord.length - 1)
                    mPassWord = ""
                    setPassWord(newPass)
                }
            }
            else -> {
                // Digit keys pass their label, read from the adapter's list at the tapped
                // position; for example position 10 gives "0".
                setPassWord(mItemNumberAdapter.mListNumber[position])
            }
        }
    }
}

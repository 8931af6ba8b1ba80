/*
 * Runs the screen that sets a new lock, either a drawn pattern or a four-digit PIN, each entered
 * twice and saved to Settings only when the two entries match. The launching intent's TYPE extra
 * picks the starting mode, and the switch button flips mIsPatternLock, after which switchLockView
 * clears both entries and redraws the views. PIN digits arrive from the number grid through
 * onItemNumberClick into setPassWord, which fills the four dots and compares the first and second
 * entries. Patterns arrive through the PatternLockView listener. Both paths end in gotoNextScreen,
 * which shows a message and closes the activity.
 */
package com.cyrivia.applock.screen.locktype

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.PatternLockView

class SetupPasswordActivity : BaseActivity(), OnItemNumberListener {
    /**
     * Each view property calls findViewById on every access rather than caching the view, so it
     * can only be used after setContentView in onCreate.
     */
    private val patternLockView: PatternLockView get() = findViewById(R.id.patternLockView)
    private val tvTitle: TextView get() = findViewById(R.id.tvTitle)
    private val tvDescription: TextView get() = findViewById(R.id.tvDescription)
    private val lnPincode: LinearLayout get() = findViewById(R.id.lnPincode)
    private val rvNumber: RecyclerView get() = findViewById(R.id.rvNumber)
    private val ivDot1: ImageView get() = findViewById(R.id.ivDot1)
    private val ivDot2: ImageView get() = findViewById(R.id.ivDot2)
    private val ivDot3: ImageView get() = findViewById(R.id.ivDot3)
    private val ivDot4: ImageView get() = findViewById(R.id.ivDot4)
    private val ivSwitch: ImageView get() = findViewById(R.id.ivSwitch)
    private val ivBack: ImageView get() = findViewById(R.id.ivBack)
    private val btnSwitchType: LinearLayout get() = findViewById(R.id.btnSwitchType)
    private val lineStep: ImageView get() = findViewById(R.id.lineStep)
    private val ivStep2: ImageView get() = findViewById(R.id.ivStep2)
    private lateinit var mItemNumberAdapter: NumberAdapter
    /**
     * True while the pattern view is shown; switchLockView derives mType and which views are
     * visible from it.
     */
    private var mIsPatternLock = true
    /**
     * Digits typed so far in PIN mode; in pattern mode it holds the first drawn pattern until that
     * pattern is confirmed.
     */
    private var mPassWord = ""
    /**
     * First complete PIN, kept for comparison with the second entry; empty means the first entry
     * is not finished yet.
     */
    private var mConfirmPass = ""
    /**
     * Matches the four dot views; setPassWord only draws dots for lengths up to four.
     */
    private var mMaxLengPassWord = 4
    /**
     * Twelve labels that the three-column grid lays out as four rows, so position 9 is RESET, 10
     * is 0 and 11 is CLEAR, which onItemNumberClick relies on.
     */
    private var mListNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "RESET", "0", "CLEAR")
    private var mType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_pass_word)
        initView()
        handleEvent()
    }


    private fun initView() {
        // A missing extra becomes the string "null", which falls into PIN mode like any value
        // other than PATTERN.
        mType = intent.getStringExtra("TYPE").toString()
        patternLockView.setRegularLineColor(Settings.patternLineColor)
        if (mType == "PATTERN") {
            tvTitle.text = getString(R.string.txt_draw_a_new_pattern)
            tvDescription.text = getString(R.string.txt_connect)
            patternLockView.visibility = View.VISIBLE
            lnPincode.visibility = View.GONE
            tvDescription.visibility = View.VISIBLE
            rvNumber.visibility = View.GONE
        } else {
            mIsPatternLock = false
            rvNumber.visibility = View.VISIBLE
        }

        rvNumber.layoutManager = GridLayoutManager(this, 3)
        // The activity itself is passed as the listener, so taps on the grid come back to
        // onItemNumberClick.
        mItemNumberAdapter = NumberAdapter(this, mListNumber.toList() as ArrayList<String>, this)
        rvNumber.adapter = mItemNumberAdapter
        
        // Runs last, so the title, switch icon, visibility and mType all follow mIsPatternLock,
        // replacing the pattern title set above.
        switchLockView()
    }


    private fun gotoNextScreen() {
        // When both a PIN and a pattern are already stored, this counts as a change: only a
        // message is shown, no result is set and lockType is kept.
        if (Settings.password != "" && Settings.patternCode != "") {
            showSuccess(R.string.txt_change_pass_success)
        } else {
            // On first setup, this tells the caller it succeeded and records which lock kind is
            // now active, taken from mType.
            setResult(RESULT_OK)
            if (mType == "PATTERN") {
                Settings.lockType = "PATTERN"
            } else {
                Settings.lockType = "PIN_CODE"
            }
            showSuccess(R.string.txt_saved)
        }
        finish()
    }

    private fun setPassWord(text: String) {
        // Input beyond four digits is ignored; the dots are cleared and then refilled up to the
        // new length.
        if (mPassWord.length < mMaxLengPassWord) {
            mPassWord += text
            resetPassWord()
            when (mPassWord.length) {
                // Reached when delete removes the only digit and passes an empty string.
                0 -> mPassWord = ""
                1 -> {
                    ivDot1.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                }

                2 -> {
                    ivDot1.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot2.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                }

                3 -> {
                    ivDot1.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot2.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot3.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                }

                4 -> {
                    ivDot1.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot2.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot3.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                    ivDot4.setImageResource(
                        R.drawable.bg_password_black_enable
                    )
                }
            }
        }

        // For example, typing 1,2,3,4 stores "1234" in mConfirmPass and restarts; typing 1,2,3,4
        // again matches and saves, while 1,2,3,5 turns the dots red.
        if (mPassWord.length == mMaxLengPassWord) {
            if (mConfirmPass == "") { // nhap lan 1
                setConfirmPassView()
                mConfirmPass = mPassWord
                mPassWord = ""
                // Clears the fourth dot so the second entry starts from empty dots.
                resetPassWord()
            } else { //nhap lan 2
                if (mPassWord == mConfirmPass) {
                    gotoNextScreen()
                    Settings.password = mPassWord
                } else {
                    // The wrong entry and red dots stay for 800 ms before both are cleared; until
                    // then mPassWord is still four long, so further digits are ignored.
                    Handler(Looper.getMainLooper()).postDelayed({
                        resetPassWord()
                        mPassWord = ""
                    }, 800)
                    setWrongPin()

                }
            }
        }
    }

    /**
     * Draws all four dots empty and leaves mPassWord alone, so callers clear the text themselves.
     */
    private fun resetPassWord() {
        ivDot1.setImageResource(
            R.drawable.bg_empty_password_black
        )
        ivDot2.setImageResource(
            R.drawable.bg_empty_password_black
        )
        ivDot3.setImageResource(
            R.drawable.bg_empty_password_black
        )
        ivDot4.setImageResource(
            R.drawable.bg_empty_password_black
        )
    }

    private fun switchLockView() {
        // Switching between pattern and PIN drops any partial or kept first entry.
        mPassWord = ""
        mConfirmPass = ""
        patternLockView.visibility = if (mIsPatternLock) View.VISIBLE else View.GONE
        tvDescription.visibility = if (mIsPatternLock) View.VISIBLE else View.GONE
        rvNumber.visibility = if (mIsPatternLock) View.GONE else View.VISIBLE
        lnPincode.visibility = if (mIsPatternLock) View.GONE else View.VISIBLE
        if (mIsPatternLock) {
            ivSwitch.setImageResource(R.drawable.ic_pin_shape) // change lock type  PIN CODE
            tvTitle.text = getString(R.string.txt_setup_pattern)
            mType = "PATTERN"
        } else {
            mType = "PIN_CODE"
            ivSwitch.setImageResource(R.drawable.ic_pattern_shape) // change lock type  PATTERN
            tvTitle.text = getString(R.string.txt_set_up_new_pin)
            mType = "PIN_CODE"
        }
    }

    /**
     * Wires the back, switch and pattern callbacks; called once from onCreate after initView.
     */
    private fun handleEvent() {
        ivBack.setOnClickListener { finish() }
        btnSwitchType.setOnClickListener {
            // Each tap flips the mode, and switchLockView then discards any partial or first
            // entry.
            mIsPatternLock = !mIsPatternLock
            switchLockView()
        }

        patternLockView.setOnPatternListener(object : PatternLockView.OnPatternListener {
            override fun onStarted() {
                super.onStarted()
            }

            override fun onProgress(ids: ArrayList<Int>) {
                super.onProgress(ids)
            }

            override fun onComplete(patternCode: String): Boolean {
                // A pattern string shorter than four characters is rejected and leaves the stored
                // first pattern untouched.
                if (patternCode.length < 4) {
                    setWrongCondition()
                    patternLockView.onError()
                } else {
                    // In pattern mode the first pattern is kept in mPassWord, not in mConfirmPass;
                    // switchLockView empties it when the mode changes.
                    if (mPassWord == "") {
                        mPassWord = patternCode
                        patternLockView.clearPattern()
                        setConfirmPassView()
                    } else {
                        if (patternCode == mPassWord) {
                            gotoNextScreen()
                            Settings.patternCode = patternCode
                        } else {
                            patternLockView.onError()
                            setWrongPassword()
                        }
                    }
                }
                // Returns true in every branch, including the error ones.
                return true
            }
        })
    }

    /**
     * Shared by the PIN and pattern paths to show the confirm title and mark step two.
     */
    private fun setConfirmPassView() {
        tvTitle.text = getString(R.string.txt_confirm_password)
        lineStep.setColorFilter(
            ContextCompat.getColor(this, R.color.color_step_selected)
        )
        ivStep2.setImageResource(R.drawable.ic_step_2)
    }

    /**
     * Flashes the description red and shakes it, then restores gray after 500 ms without changing
     * its text.
     */
    private fun setWrongCondition() {
        if (tvDescription != null) {
            tvDescription.setTextColor(Color.RED)
            val translate = AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
            tvDescription.startAnimation(translate)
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

    /**
     * Marks all four dots red after a mismatched confirm; the delayed reset in setPassWord turns
     * them back to empty.
     */
    private fun setWrongPin() {
        showWarning(R.string.txt_pin_dot_not_match)
        ivDot1.setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        ivDot2.setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        ivDot3.setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
        ivDot4.setImageResource(
            R.drawable.bg_circle_wrong_pin
        )
    }

    /**
     * Works like setWrongCondition but also swaps in a retry message and restores the connect hint
     * after 500 ms; the first pattern stays stored, so the user can try the confirm again.
     */
    private fun setWrongPassword() {
        if (tvDescription != null) {
            tvDescription.setText(R.string.txt_please_try_again)
            tvDescription.setTextColor(Color.RED)
            val translate = AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
            tvDescription.startAnimation(translate)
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

    /**
     * Positions follow the order of mListNumber.
     */
    override fun onItemNumberClick(position: Int) {
        when (position) {
            9 -> {
                // RESET clears only the current entry; a finished first PIN kept in mConfirmPass
                // stays.
                mPassWord = ""
                resetPassWord()
            }

            11 -> { // remove
                if (mPassWord.isNotEmpty()) {
                    // Removes the last digit by clearing mPassWord and replaying the shorter
                    // string through setPassWord, which redraws the dots; for example "123"
                    // becomes "12" with two dots filled.
                    val entered: String = mPassWord
                    mPassWord = ""
                    setPassWord(entered.substring(0, entered.length - 1))
                }
            }

            else -> {
                // Positions 0 to 8 and 10 append one digit label taken from the adapter's list.
                setPassWord(mItemNumberAdapter.mListNumber[position])
            }
        }
    }
}

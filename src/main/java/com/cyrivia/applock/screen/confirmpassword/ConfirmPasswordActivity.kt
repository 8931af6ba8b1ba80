/*
 * Re-verifies the user's current lock secret before letting them go on to lock-type selection or
 * password setup. The lock type stored under LOCK_TYPE in SharePref decides the input. PATTERN
 * shows a PatternLockView checked against the stored pattern code. Other types use a 12-key
 * numeric grid whose taps flow through onItemNumberClick into setPassWord, which redraws the dot
 * indicators and compares a complete entry with the stored PASSWORD. mPassWord is the buffer these
 * methods share, and mLengthPass, fixed in initView, sets when an entry counts as complete.
 */
package com.cyrivia.applock.screen.confirmpassword

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.locktype.SetupPasswordActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.widget.PatternLockView

class ConfirmPasswordActivity : AppCompatActivity(), OnItemNumberListener {

    private lateinit var sharePref: SharePref
    private lateinit var mLockType: String
    /**
     * Digits typed so far; emptied on reset and on a wrong full entry, and rebuilt on backspace.
     */
    private var mPassWord = ""
    /**
     * Entry length that triggers the comparison: 6 by default, 4 when the lock type is PIN_CODE.
     */
    private var mLengthPass = 6
    /**
     * Digits in keypad order; initView inserts the two control keys, which moves "0" to position
     * 10.
     */
    private val mListNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    private lateinit var mItemNumberAdapter: NumberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_password)
        // initData has to run before initView, because initView branches on mLockType.
        initData()
        initView()
        handleEvent()

    }

    private fun initData() {
        sharePref = SharePref(this)
        mLockType = sharePref.getValueString("LOCK_TYPE")
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rvNumber).layoutManager = GridLayoutManager(this, 3)
        val mListNumberString = mListNumber.toList() as ArrayList<String>
        // keypad layout: RESET sits left of "0", CLEAR right of it
        mListNumberString.add(9, "RESET")
        // Index 11 is only valid once the RESET insert has grown the list to 11 items. The
        // resulting positions are 0-8 for digits 1-9, 9 for RESET, 10 for "0" and 11 for CLEAR,
        // and onItemNumberClick switches on exactly these.
        mListNumberString.add(11, "CLEAR")
        mItemNumberAdapter = NumberAdapter(this, mListNumberString, this, Color.BLACK)

        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter

        // Any lock type other than PATTERN and PIN_CODE keeps the six-dot, six-digit layout.
        if (mLockType == "PATTERN") {
            findViewById<LinearLayout>(R.id.lnPincode).visibility = View.GONE
            findViewById<PatternLockView>(R.id.patternLockView).visibility = View.VISIBLE
        } else if (mLockType == "PIN_CODE") {
            mLengthPass = 4
            findViewById<ImageView>(R.id.ivDot5).visibility = View.GONE
            findViewById<ImageView>(R.id.ivDot6).visibility = View.GONE
        }
    }

    /**
     * Appends text only when the entry is not yet full, then repaints: all six dots are emptied
     * and the first N filled, where N is the new length. text can be several characters when
     * backspace replays the shortened entry. It is empty when backspace removes the last digit,
     * which lands in the 0 branch. The full-length check below runs even if nothing was appended.
     */
    private fun setPassWord(text: String) {
        if (mPassWord.length < mLengthPass) {
            mPassWord += text

            resetPassWord()

            when (mPassWord.length) {
                0 -> {
                    mPassWord = ""
                }
                1 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                }
                2 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                }
                3 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
                }
                4 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_black_enable)
                }
                5 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_password_black_enable)
                }
                6 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_password_black_enable)
                    findViewById<ImageView>(R.id.ivDot6).setImageResource(R.drawable.bg_password_black_enable)
                }
            }
        }

        // With a 4-digit PIN, the fourth digit makes the length 4 and triggers the comparison. A
        // mismatch empties the buffer and the dots so typing can restart.
        if (mPassWord.length == mLengthPass) {
            if (mPassWord == sharePref.getValueString("PASSWORD")) {
                gotoNextScreen()
            } else {
                mPassWord = ""
                resetPassWord()
                setWrongPassword()
            }
        }
    }

    /**
     * Empties all six indicators, including dots 5 and 6 while they are hidden for a 4-digit PIN.
     */
    private fun resetPassWord() {
        findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot6).setImageResource(R.drawable.bg_empty_password_black)
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<PatternLockView>(R.id.patternLockView).setOnPatternListener(object :
            PatternLockView.OnPatternListener {
            // The drawn pattern is compared with the value stored under Constants.PATTERN_CODE. On
            // a mismatch the pattern is cleared before the error shows, and true is returned in
            // both cases.
            override fun onComplete(patternCode: String): Boolean {
                if (patternCode == sharePref.getValueString(Constants.PATTERN_CODE)) {
                    gotoNextScreen()
                } else {
                    findViewById<PatternLockView>(R.id.patternLockView).clearPattern()
                    setWrongPassword()
                }
                return true
            }
        })
    }

    /**
     * A TYPE extra of CHANGE_PASSWORD leads to SetupPasswordActivity carrying the current lock
     * type; any other or missing extra leads to LockTypeActivity. Constants.IS_CHANGE_PASSWORD is
     * set on both paths. finish removes this screen from the back stack.
     */
    private fun gotoNextScreen() {
        val intent = if (intent.getStringExtra("TYPE") == "CHANGE_PASSWORD") {
            Intent(this, SetupPasswordActivity::class.java).apply {
                putExtra("TYPE", mLockType)
            }
        } else {
            Intent(this, LockTypeActivity::class.java)
        }

        Constants.IS_CHANGE_PASSWORD = true

        startActivity(intent)
        finish()
    }

    /**
     * Shared by PIN and pattern failures: switches tvPincode to the wrong-PIN text in red and
     * plays the translate animation on it. The label is not restored here.
     */
    private fun setWrongPassword() {
        findViewById<TextView>(R.id.tvPincode).setText(R.string.txt_wrong_pin_code)
        findViewById<TextView>(R.id.tvPincode).setTextColor(Color.RED)
        val anim = AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
        findViewById<TextView>(R.id.tvPincode).startAnimation(anim)
    }

    /**
     * Position 9 clears the whole entry. Position 11 is backspace: for example "123" becomes "12",
     * the buffer is emptied, and setPassWord("12") re-appends it so two dots show. Every other
     * position is a digit whose label is read from the adapter's list.
     */
    override fun onItemNumberClick(position: Int) {
        when (position) {
            9 -> {
                mPassWord = ""
                resetPassWord()
            }

            11 -> {
                if (mPassWord.isNotEmpty()) {
                    val pass = mPassWord.substring(0, mPassWord.length - 1)

                    mPassWord = ""
                    setPassWord(pass)
                }
            }

            else -> {
                val item = mItemNumberAdapter.mListNumber[position]
                setPassWord(item)
            }
        }
    }
}

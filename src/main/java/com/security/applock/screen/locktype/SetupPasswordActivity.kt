/*
 * Walks the user through choosing a PIN or a pattern and entering it twice before it is saved.
 * initView reads the lock type from the launching intent, sets the digit limit and shows either
 * the keypad grid or the pattern view, and handleEvent wires the back button and the pattern
 * listener. Keypad taps reach onItemNumberClick, which feeds setPassWord. A finished first entry
 * is held in mConfirmPass for PINs, or kept in mPassWord for patterns, and the second entry is
 * compared with it. On a match the code stores PASSWORD and LOCK_TYPE through SharePref and opens
 * HomeActivity as a fresh task; on a mismatch it turns the prompt red and shakes it.
 */
package com.security.applock.screen.locktype

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.security.applock.R
import com.security.applock.adapter.ItemNumberAdapter
import com.security.applock.callback.OnItemNumberListener
import com.security.applock.database.SharePref
import com.security.applock.screen.home.HomeActivity
import com.security.applock.utils.Constants
import com.security.applock.widget.customview.MyToast

class SetupPasswordActivity : AppCompatActivity(), OnItemNumberListener {
    private lateinit var mItemNumberAdapter: ItemNumberAdapter
    /**
     * Lock type from the launching intent. "PIN_CODE_4_DIGITS" and "PATTERN" change the layout,
     * any other value keeps the six-digit keypad, and after a matching PIN it is saved unchanged
     * under LOCK_TYPE.
     */
    private var mLockType: String = ""
    /**
     * Digits typed so far. For PINs it is cleared after the first full entry; for patterns it
     * keeps the first pattern as the value to confirm.
     */
    private var mPassWord: String = ""
    /**
     * First complete PIN. While it is empty the user is still on the first entry, so setPassWord
     * uses it to choose between storing and comparing.
     */
    private var mConfirmPass: String = ""
    /**
     * Number of digits that completes a PIN entry: 4 for PIN_CODE_4_DIGITS, otherwise 6.
     */
    private var mMaxLengPassWord: Int = 6
    private var mListNumber =
        arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

    private lateinit var sharePref: SharePref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_pass_word)
        initView()
        handleEvent()
    }


    private fun initView() {
        sharePref = SharePref(this)
        // When the extra is absent, getStringExtra returns null and toString turns it into the
        // text "null", which matches no lock type and so falls back to six digits.
        mLockType = intent.getStringExtra("LOCK_TYPE").toString()
        if (mLockType == "PIN_CODE_4_DIGITS") {
            mMaxLengPassWord = 4
            findViewById<ImageView>(R.id.ivDot5).visibility = View.GONE
            findViewById<ImageView>(R.id.ivDot6).visibility = View.GONE
        } else mMaxLengPassWord = 6
        if (mLockType == "PATTERN") {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.txt_setup_pattern)
            findViewById<TextView>(R.id.tvDescription).text = getString(
                R.string.txt_at_least_4_point
            )
            findViewById<TextView>(R.id.tvPincode).visibility = View.INVISIBLE
            findViewById<PatternLockView>(R.id.patternLockView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnPincode).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.rvNumber).layoutManager =
            GridLayoutManager(this, 3)
        // Builds the 12 keys for a 4 by 3 grid. Inserting RESET at index 9 pushes 0 to index 10,
        // and CLEAR then lands at 11, giving rows 1-3, 4-6, 7-9, RESET 0 CLEAR; onItemNumberClick
        // relies on these positions.
        val listNumber: ArrayList<String> = mListNumber.toMutableList() as ArrayList<String>
        listNumber.add(9, "RESET")
        listNumber.add(11, "CLEAR")
        mItemNumberAdapter = ItemNumberAdapter(
            this, listNumber, this, Color.BLACK
        )
        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter

    }

    private fun gotoHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        // The success toast appears only while Constants.IS_CHANGE_PASSWORD is set, and the flag
        // is cleared right after so it does not carry over to a later setup.
        if (Constants.IS_CHANGE_PASSWORD) {
            val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_tick)
            val color = ContextCompat.getColor(this, R.color.green)
            MyToast.custom(
                this,
                getString(R.string.txt_change_pass_success),
                drawable,
                color,
                -1
            ).show()
            Constants.IS_CHANGE_PASSWORD = false
        }
        // Clearing the task removes this screen and everything beneath it, so pressing back from
        // home does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Appends value and redraws the dots for the new length. value is usually one digit, but CLEAR
     * passes the whole shortened entry, which may be empty: with "7" entered, CLEAR calls this
     * with "", the length stays 0 and every dot stays empty.
     */
    private fun setPassWord(value: String) {
        if (mPassWord.length < mMaxLengPassWord) {
            mPassWord += value
            // All dots are emptied first so each case below only has to fill the first n, which
            // also covers an entry that got shorter through CLEAR.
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

        // A full entry either becomes the value to confirm or is compared with it. With four
        // digits, 1234 moves into mConfirmPass and the dots clear; typing 1234 again finishes,
        // while 1235 is rejected and only the confirmation must be retyped.
        if (mPassWord.length == mMaxLengPassWord) {
            if (mConfirmPass == "") {
                setConfirmPassView()
                // mConfirmPass is filled before mPassWord is cleared, so the next full entry takes
                // the compare branch.
                mConfirmPass = mPassWord
                mPassWord = ""
                resetPassWord()
            } else {
                if (mPassWord.equals(mConfirmPass)) {
                    gotoHomeScreen()
                    sharePref.setValueString("PASSWORD", mPassWord)
                    sharePref.setValueString("LOCK_TYPE", mLockType)
                } else {
                    // The 100 ms delay lets the last dot show filled briefly before the dots and
                    // the entry are cleared; mConfirmPass is kept.
                    Handler()
                        .postDelayed(
                            {
                                resetPassWord()
                                mPassWord = ""
                                setWrongPassword()
                            }, 100
                        )
                }
            }
        }
    }

    /**
     * Empties all six dots, including dots 5 and 6, which are hidden in four-digit mode.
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
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<PatternLockView>(R.id.patternLockView).addPatternLockListener(
            object : PatternLockViewListener {
                override fun onStarted() {}

                override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
                }

                // The pattern view is cleared on every completion so the user can draw again,
                // whether the result is rejected, taken as the first pattern or compared.
                override fun onComplete(pattern: List<PatternLockView.Dot>) {
                    val password = PatternLockUtils.patternToString(
                        findViewById<PatternLockView>(R.id.patternLockView),
                        pattern
                    )
                    findViewById<PatternLockView>(R.id.patternLockView).clearPattern()
                    // An encoded pattern shorter than four characters only shows a toast and
                    // changes no state.
                    if (password.length < 4) Toast.makeText(
                        applicationContext, getString(
                            R.string.txt_noti_at_least_pass
                        ), Toast.LENGTH_SHORT
                    ).show()
                    else {
                        // Patterns use mPassWord itself for the first entry instead of
                        // mConfirmPass; an empty value means no pattern has been accepted yet.
                        if (mPassWord == "") {
                            mPassWord = password
                            setConfirmPassView()
                        } else {
                            // On a mismatch the first pattern is kept, so the user can keep
                            // redrawing the confirmation.
                            if (password == mPassWord) {
                                sharePref.setValueString("LOCK_TYPE", "PATTERN")
                                sharePref.setValueString("PASSWORD", password)
                                gotoHomeScreen()
                            } else setWrongPassword()
                        }
                    }
                }

                override fun onCleared() {
                }
            }
        )
    }

    private fun setConfirmPassView() {
        // In pattern mode initView made this label invisible, so it must be shown here; in PIN
        // mode this only changes its text.
        findViewById<TextView>(R.id.tvPincode).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPincode).text = getString(R.string.txt_confirm_password)
    }

    private fun setWrongPassword() {
        // Turns the prompt red and plays R.anim.translate on it; no entry state changes here.
        findViewById<TextView>(R.id.tvPincode).setTextColor(Color.RED)
        val shakeAnimation: Animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.translate)
        findViewById<TextView>(R.id.tvPincode).startAnimation(shakeAnimation)
    }

    override fun onItemNumberClick(position: Int) {
        // positions 9 and 11 hold the RESET and CLEAR keys
        when (position) {
            9 -> {
                mPassWord = ""
                resetPassWord()
            }

            11 -> {
                if (mPassWord.length > 0) {
                    // Backspace keeps all but the last character, empties the entry and replays
                    // the prefix through setPassWord so the dots are redrawn. The prefix is always
                    // shorter than the limit, so the completion check there cannot fire: with 12
                    // entered, the entry becomes 1 and one dot stays filled.
                    val passWithoutLast = mPassWord.substring(0, mPassWord.length - 1)
                    mPassWord = ""
                    setPassWord(passWithoutLast)
                }
            }

            else -> {
                // Every other position, including 10 for the 0 key, is a digit whose label is read
                // from the adapter's list and appended.
                val item = mItemNumberAdapter.mListNumber[position]
                setPassWord(item)
            }
        }
    }

}

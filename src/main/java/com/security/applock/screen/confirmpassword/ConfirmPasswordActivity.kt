/*
 * Asks the user to re-enter the stored lock secret before moving on to the next setup screen. The
 * lock type saved in SharePref under "LOCK_TYPE" picks the input: a pattern grid for "PATTERN",
 * otherwise a keypad with four dots for "PIN_CODE_4_DIGITS" and six for anything else. Keypad taps
 * go through onItemNumberClick into setPassWord, which builds mPassWord, redraws the dots and
 * compares once the length is reached. A pattern is compared when it is completed. A match hands
 * off through gotoNextScreen, and a mismatch clears the input and calls setWrongPassword; initData
 * must run before initView, because the view setup reads mLockType.
 */
package com.security.applock.screen.confirmpassword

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
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.security.applock.R
import com.security.applock.adapter.ItemNumberAdapter
import com.security.applock.callback.OnItemNumberListener
import com.security.applock.database.SharePref
import com.security.applock.screen.locktype.LockTypeActivity
import com.security.applock.screen.locktype.SetupPasswordActivity
import com.security.applock.utils.Constants

class ConfirmPasswordActivity : AppCompatActivity(), OnItemNumberListener {


    private lateinit var mItemNumberAdapter: ItemNumberAdapter

    /**
     * Holds the digits typed so far; it never grows past mLengthPass and is emptied after each
     * failed comparison.
     */
    private var mPassWord = ""

    private var mListNumber: Array<String> =
        arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

    /**
     * This is the digit count that triggers the comparison; it stays 6 unless the lock type is
     * "PIN_CODE_4_DIGITS".
     */
    private var mLengthPass = 6

    private lateinit var sharePref: SharePref

    private lateinit var mLockType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_password)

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

        // Keypad layout: RESET sits left of "0", CLEAR to its right
        val listNumber = mListNumber.toList() as ArrayList<String>
        // Inserting at 9 and then 11 gives indices 0-8 for "1"-"9", 9 for RESET, 10 for "0" and 11
        // for CLEAR, which is the layout onItemNumberClick relies on.
        listNumber.add(9, "RESET")
        listNumber.add(11, "CLEAR")

        mItemNumberAdapter = ItemNumberAdapter(this, listNumber, this, Color.BLACK)

        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter

        // The keypad adapter is set up for every lock type; for PATTERN only the PIN container is
        // hidden.
        if (mLockType.equals("PATTERN")) {
            findViewById<LinearLayout>(R.id.lnPincode).visibility = View.GONE
            findViewById<PatternLockView>(R.id.patternLockView).visibility = View.VISIBLE

        } else {
            if (mLockType.equals("PIN_CODE_4_DIGITS")) {
                mLengthPass = 4
                // Hiding the last two dots matches the four-digit limit set just above.
                findViewById<ImageView>(R.id.ivDot5).visibility = View.GONE
                findViewById<ImageView>(R.id.ivDot6).visibility = View.GONE
            }
        }
    }

    /**
     * Appends number to mPassWord, clears all six dots, then fills the first N dots for the new
     * length N; a tap beyond mLengthPass is ignored. Example with mLengthPass 4: after "1", "2"
     * and "3", a tap on "4" makes the length 4 and fills dots 1-4. The check below then compares
     * "1234" with the stored "PASSWORD".
     */
    private fun setPassWord(number: String) {
        if (mPassWord.length < mLengthPass) {
            mPassWord += number
            resetPassWord()
            when (mPassWord.length) {
                // This case is reached only when an empty string is passed in, as CLEAR does after
                // removing the last remaining digit; the dots stay cleared.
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

        // This check sits outside the length guard, so it runs after every call. On a wrong entry
        // it resets both the text and the dots before showing the error.
        if (mPassWord.length == mLengthPass) {
            if (mPassWord.equals(sharePref.getValueString("PASSWORD"))) {
                gotoNextScreen()
            } else {
                mPassWord = ""
                resetPassWord()

                setWrongPassword()
            }
        }
    }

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

        findViewById<PatternLockView>(R.id.patternLockView).addPatternLockListener(object :
            PatternLockViewListener {
            override fun onStarted() {

            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {

            }

            // The dots are serialized with PatternLockUtils.patternToString and compared directly
            // with the stored "PASSWORD" string, so a match needs the stored value to use that
            // same serialization.
            override fun onComplete(pattern: MutableList<PatternLockView.Dot>) {
                val password =
                    PatternLockUtils.patternToString(findViewById<PatternLockView>(R.id.patternLockView), pattern).toString()
                if (password.equals(sharePref.getValueString("PASSWORD"))) {
                    gotoNextScreen()
                } else {
                    // Clearing the grid lets the user draw again straight after the error message
                    // appears.
                    findViewById<PatternLockView>(R.id.patternLockView).clearPattern()
                    setWrongPassword()
                }
            }

            override fun onCleared() {

            }

        })
    }

    private fun gotoNextScreen() {
        // A missing "TYPE" extra gives null, which String?.equals treats as unequal, so that case
        // opens LockTypeActivity. Only "CHANGE_PASSWORD" goes to SetupPasswordActivity, carrying
        // the current lock type as "LOCK_TYPE".
        val type = intent.getStringExtra("TYPE")

        val intent: Intent
        if (type.equals("CHANGE_PASSWORD")) {
            intent = Intent(this, SetupPasswordActivity::class.java)
            intent.putExtra("LOCK_TYPE", mLockType)
        } else {
            intent = Intent(this, LockTypeActivity::class.java)
        }
        // The flag is set on every successful confirmation before the next screen starts. Calling
        // finish afterwards removes this screen, so Back does not return to it.
        Constants.IS_CHANGE_PASSWORD = true
        startActivity(intent)
        finish()
    }

    private fun setWrongPassword() {
        // The prompt label doubles as the error line: its text turns red and it plays
        // R.anim.translate. Nothing here restores its original text or color.
        findViewById<TextView>(R.id.tvPincode).setText(R.string.txt_wrong_pin_code)
        findViewById<TextView>(R.id.tvPincode).setTextColor(Color.RED)

        val animationTranslate = AnimationUtils.loadAnimation(applicationContext, R.anim.translate)

        findViewById<TextView>(R.id.tvPincode).startAnimation(animationTranslate)
    }

    /**
     * Positions follow the list built in initView. Index 9 clears everything, 11 removes the last
     * digit, and any other index, including 10 for "0", is looked up as a digit string.
     */
    override fun onItemNumberClick(position: Int) {
        when (position) {
            9 -> {
                mPassWord = ""
                resetPassWord()
            }

            11 -> {
                if (mPassWord.length > 0) {
                    // One digit is removed by emptying mPassWord and feeding the shorter string
                    // back through setPassWord, which redraws the dots. Example: "123" becomes
                    // "12", so all dots are cleared and dots 1-2 are refilled. Because the result
                    // is shorter than mLengthPass, no comparison runs.
                    val passWithoutLast = mPassWord.substring(0, mPassWord.length - 1)
                    mPassWord = ""
                    setPassWord(passWithoutLast)
                }
            }

            else -> {
                setPassWord(mItemNumberAdapter.mListNumber[position])
            }
        }
    }
}

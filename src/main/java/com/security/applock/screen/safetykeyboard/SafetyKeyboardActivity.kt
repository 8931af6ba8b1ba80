/*
 * Runs a settings screen with an on/off switch for the "SAFETY_KEYBOARD" preference and a
 * three-column, ten-digit keypad demo. When the screen opens, a countdown reshuffles the digit
 * order for about two seconds and rebuilds the keypad on each tick. When the countdown ends, the
 * key holding "1" is highlighted and PIN dots are filled. Later clicks reported by the adapter
 * highlight "2", "3" or "4", or restart the whole sequence. The digit order in mNumber, the item
 * list in mListNumber and the adapter's count are the state these steps share.
 */
package com.security.applock.screen.safetykeyboard

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.security.applock.R
import com.security.applock.adapter.ItemRandomNumberAdapter
import com.security.applock.callback.OnItemNumberListener
import com.security.applock.database.SharePref
import com.security.applock.utils.Utils

class SafetyKeyboardActivity : AppCompatActivity() ,OnItemNumberListener{

    private lateinit var sharePref : SharePref
    /**
     * One item per key, in mNumber order. Every loadList call replaces it with a new list, and
     * handleView edits whichever list is current.
     */
    private lateinit var mListNumber : MutableList<com.security.applock.database.model.Number>
    private lateinit var mCountDownTimer : CountDownTimer

    private lateinit var mItemNumberAdapter : ItemRandomNumberAdapter
    private var mCount  = 0
    /**
     * Current key order. Each tick shuffles it, and indexOf lookups find where a digit now sits on
     * the keypad.
     */
    private var mNumber = listOf("1","2","3","4","5","6","7","8","9","0")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_keyboard)
        initView()
        handleEvent()


    }



    private fun initView() {
        findViewById<TextView>(R.id.tvTitlePage).text = getString(R.string.txt_safety_keyboard)
        sharePref = SharePref(this)
        val mSwitch = findViewById<SwitchCompat>(R.id.btnSwitch)
        // This is set before handleEvent attaches the listener, so loading the stored value does
        // not write it back.
        mSwitch.isChecked = sharePref.getValueBoolean("SAFETY_KEYBOARD")
        resetView()
        // This must run before the adapter is built, because the adapter receives the lateinit
        // mListNumber.
        loadList()
        findViewById<RecyclerView>(R.id.rvNumber).layoutManager = GridLayoutManager(this, 3)
        mItemNumberAdapter = ItemRandomNumberAdapter(this, mListNumber, this)
        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter


        // Reshuffles the keypad every tick, then marks digit 1 as pressed when finished
        mCountDownTimer = object : CountDownTimer(2000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                mNumber = Utils.shuffle(mNumber.toTypedArray()).toList()
                randomPinCode()

            }

            override fun onFinish() {
                randomPinCode()
                // Select password 1....
                onItemSelected()
            }
        }


        // Started only after the adapter is assigned, since onTick uses it. A 2000 ms span with a
        // 100 ms interval gives about twenty reshuffles.
        mCountDownTimer.start()

    }



    /**
     * Builds ten unselected items in mNumber order and stores them in the field as well as
     * returning them. For example, mNumber ["5","1",…] makes key 0 show "5" and key 1 show "1".
     */
    private fun loadList(): List<com.security.applock.database.model.Number> {
        mListNumber = ArrayList()
        mListNumber.add(com.security.applock.database.model.Number(mNumber[0],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[1],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[2],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[3],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[4],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[5],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[6],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[7],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[8],false))
        mListNumber.add(com.security.applock.database.model.Number(mNumber[9],false))
        return mListNumber
    }


    /**
     * Does not shuffle by itself; onTick shuffles mNumber before calling it, while onFinish
     * rebuilds the last order with every key unselected.
     */
    private fun randomPinCode() {
        mItemNumberAdapter.setMListNumber(loadList())
        mItemNumberAdapter.notifyDataSetChanged()
    }

    private fun resetView() {
        val mSwitch = findViewById<SwitchCompat>(R.id.btnSwitch)
        // Reads the switch's current state, so it must run after isChecked is set or changed.
        if (mSwitch.isChecked){
            findViewById<RelativeLayout>(R.id.btnTurnOn).setBackgroundResource(R.drawable.bg_btn_turn_on_enable)
            findViewById<TextView>(R.id.tvForgotPass).text = getString(R.string.txt_status_on)
        }else {
            findViewById<RelativeLayout>(R.id.btnTurnOn).setBackgroundResource(R.drawable.bg_btn_turn_on_disable)
            findViewById<TextView>(R.id.tvForgotPass).text = getString(R.string.txt_status_off)
        }
    }

    private fun handleEvent() {
        val mSwitch = findViewById<SwitchCompat>(R.id.btnSwitch)
        mSwitch.setOnCheckedChangeListener{ _, _ ->
            resetView()

            // The listener fires after the state has changed, so the new on/off value is what gets
            // stored.
            sharePref.setValueBoolean("SAFETY_KEYBOARD",  mSwitch.isChecked)
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener{
            finish()
        }
    }


    /**
     * Clears all four dots. handleView calls it first, so a lower count never leaves a stale
     * filled dot behind.
     */
    fun resetPassWord() {
       findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_empty_password_black)
       findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_empty_password_black)
       findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_empty_password_black)
       findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_empty_password_black)
    }

    /**
     * Replaces the item at position with a selected copy, then fills one more dot than the
     * adapter's count. For example, count 2 fills dots 1 to 3, while a count outside 0 to 3 leaves
     * every dot empty.
     */
    private fun handleView(position : Int,value : String) {
        mListNumber[position] = com.security.applock.database.model.Number(value,true)
        mItemNumberAdapter.notifyDataSetChanged()
        resetPassWord()
        when (mItemNumberAdapter.getMCount()) {
            0 -> {
               findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
            }
            1 -> {
                findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
            }
            2 -> {
                findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
            }
            3 -> {
                findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_black_enable)
                findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_black_enable)
            }
        }
    }


    private fun onItemSelected() {
       // Looks up where "1" currently sits. For example, with mNumber ["7","1",…], the key at
       // position 1 is highlighted.
       handleView(mNumber.indexOf("1"),"1")
    }


    override fun onItemNumberClick(position: Int) {
        Log.d("6666666", "onItemNumberClick$position")

            // Indexes come from the current shuffled order, so the highlight follows wherever each
            // digit landed.
            val mIndex2 = mNumber.indexOf("2")
            val mIndex3 = mNumber.indexOf("3")
            val mIndex4 = mNumber.indexOf("4")

                // Values 1, 2 and 3 highlight digits 2, 3 and 4. Any other value restarts the
                // sequence.
                when (position) {
                    1 -> {
                        handleView(mIndex2,"2")
                    }
                    2 -> {
                        handleView(mIndex3,"3")
                    }
                    3 -> {
                        handleView(mIndex4,"4")
                    }
                    else -> {
                        // cancel removes pending ticks, so restarting does not leave the old
                        // countdown running alongside the new one. The dots and the adapter count
                        // are then reset to zero.
                        mCountDownTimer.cancel()
                        mCountDownTimer.start()
                        resetPassWord()
                        mItemNumberAdapter.setMCount(0)
                    }
                }


    }
}

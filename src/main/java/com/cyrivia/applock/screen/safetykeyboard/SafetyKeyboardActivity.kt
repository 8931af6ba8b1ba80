/*
 * Runs the settings screen for the safety keyboard option, plus a looping demo of it. The switch
 * is restored from and saved to SharePref under "SAFETY_KEYBOARD", and resetView mirrors its state
 * on the turn-on button and the status text. A ten-key grid is built from mNumber by loadList, and
 * a two-second CountDownTimer reshuffles and rebuilds the grid before marking "1". Later
 * onItemNumberClick calls mark "2", "3" and "4" and light the PIN dots from the adapter's mCount,
 * and any other value restarts the timer. initView must run before handleEvent and the timer
 * callbacks, because they use the lateinit fields it sets.
 */
package com.cyrivia.applock.screen.safetykeyboard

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
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ItemRandomNumberAdapter
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.model.Number
import com.cyrivia.applock.utils.Utils

class SafetyKeyboardActivity : AppCompatActivity(), OnItemNumberListener {
    /**
     * Holds the current key order, so index i here is the digit shown at grid index i, and
     * handleView relies on that when it finds a digit with indexOf.
     */
    private var mNumber = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").toList()
    /**
     * Rebuilt from scratch by each loadList call, so highlights set by handleView last only until
     * the next rebuild.
     */
    private lateinit var mListNumber: MutableList<Number>

    private lateinit var sharePref: SharePref
    private var mCount: Int = 0
    private lateinit var mCountDownTimer: CountDownTimer
    private lateinit var mItemNumberAdapter: ItemRandomNumberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_keyboard)
        initView()
        handleEvent()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitlePage).text = getString(R.string.txt_safety_keyboard)

        sharePref = SharePref(this)
        // Set before handleEvent attaches the change listener, so restoring the saved value does
        // not write it back.
        findViewById<SwitchCompat>(R.id.btnSwitch).isChecked =
            sharePref.getValueBoolean("SAFETY_KEYBOARD")

        resetView()

        loadList()
        // Three columns lay the ten keys out as rows of 3, 3 and 3, then a single key.
        findViewById<RecyclerView>(R.id.rvNumber).layoutManager = GridLayoutManager(this, 3)
        mItemNumberAdapter = ItemRandomNumberAdapter(this, mListNumber, this)
        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter

        // Reshuffles the keypad on every tick, then highlights the first digit when done
        mCountDownTimer = object : CountDownTimer(2000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                mNumber = Utils.shuffle(mNumber.toTypedArray()).toList()
                randomPinCode()
            }

            override fun onFinish() {
                // No shuffle here: the last tick's order is kept and only the list is rebuilt,
                // which clears earlier highlights before "1" is marked.
                randomPinCode()
                onItemSelected()
            }
        }
        mCountDownTimer.start()
    }

    /**
     * Reads indices 0 through 9 in order, so mNumber needs at least ten entries. The new list is
     * also stored in mListNumber, which is how handleView's later edits reach the adapter.
     */
    private fun loadList(): List<Number> {
        mListNumber = mutableListOf()
        mListNumber.add(Number(mNumber[0], false))
        mListNumber.add(Number(mNumber[1], false))
        mListNumber.add(Number(mNumber[2], false))
        mListNumber.add(Number(mNumber[3], false))
        mListNumber.add(Number(mNumber[4], false))
        mListNumber.add(Number(mNumber[5], false))
        mListNumber.add(Number(mNumber[6], false))
        mListNumber.add(Number(mNumber[7], false))
        mListNumber.add(Number(mNumber[8], false))
        mListNumber.add(Number(mNumber[9], false))
        return mListNumber
    }

    private fun randomPinCode() {
        // Points the adapter at the same list object that handleView edits in place.
        mItemNumberAdapter.mListNumber = loadList()
        mItemNumberAdapter.notifyDataSetChanged()
    }

    private fun resetView() {
        // Reads the switch rather than SharePref, so it must run after the switch has its value.
        if (findViewById<SwitchCompat>(R.id.btnSwitch).isChecked) {
            findViewById<RelativeLayout>(R.id.btnTurnOn).setBackgroundResource(R.drawable.bg_btn_turn_on_enable)
            findViewById<TextView>(R.id.tvForgotPass).text = getString(R.string.txt_status_on)
        } else {
            findViewById<RelativeLayout>(R.id.btnTurnOn).setBackgroundResource(R.drawable.bg_btn_turn_on_disable)
            findViewById<TextView>(R.id.tvForgotPass).text = getString(R.string.txt_status_off)
        }
    }

    private fun handleEvent() {
        findViewById<SwitchCompat>(R.id.btnSwitch).setOnCheckedChangeListener { _, _ ->
            resetView()
            sharePref.setValueBoolean(
                "SAFETY_KEYBOARD",
                findViewById<SwitchCompat>(R.id.btnSwitch).isChecked
            )
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }

    fun resetPassWord() {
        findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_empty_password_black)
        findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_empty_password_black)
    }

    private fun handleView(position: Int, value: String) {
        // Replaces the entry with a selected copy, and earlier selections stay marked until
        // loadList runs again.
        mListNumber[position] = Number(value, true)
        mItemNumberAdapter.notifyDataSetChanged()
        // Clears all four dots first, then fills dots up to the adapter's mCount plus one. For
        // example, mCount 2 lights dots 1 to 3, and any value outside 0 to 3 leaves all dots
        // empty.
        resetPassWord()
        when (mItemNumberAdapter.mCount) {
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
        // The index comes from the current order: if mNumber starts [7, 1, ...], indexOf returns 1
        // and grid entry 1 is marked.
        handleView(mNumber.indexOf("1"), "1")
    }

    // Walks through the digits 2, 3, 4 in turn; any other step restarts the demo
    override fun onItemNumberClick(position: Int) {
        Log.d("6666666", "onItemNumberClick$position")
        // Looked up against the current shuffled order, so the argument picks a digit, not a key:
        // 2 marks "3" wherever it sits.
        val index2 = mNumber.indexOf("2")
        val index3 = mNumber.indexOf("3")
        val index4 = mNumber.indexOf("4")

        when (position) {
            1 -> {
                handleView(index2, "2")
            }
            2 -> {
                handleView(index3, "3")
            }
            3 -> {
                handleView(index4, "4")
            }
            else -> {
                // Cancelling first lets start run the full two-second shuffle again; its ticks
                // rebuild the list, and its finish marks "1" again.
                mCountDownTimer.cancel()
                mCountDownTimer.start()
                resetPassWord()
                // Zeroing the adapter's counter makes the next handleView light only the first
                // dot.
                mItemNumberAdapter.mCount = 0
            }
        }
    }
}

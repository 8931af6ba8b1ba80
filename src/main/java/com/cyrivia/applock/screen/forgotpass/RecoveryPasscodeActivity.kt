/*
 * Lets the user pick a recovery question from a spinner, then either store an answer or, when
 * started with the IS_FORGOT_PASS extra, check a typed answer against the stored one. The spinner
 * listener keeps the chosen position in a field. Both paths join that position and the trimmed
 * answer into one "index_answer" string under the RECOVERY_PASSWORD key. On success, either path
 * opens LockTypeActivity and finishes this screen.
 */
package com.cyrivia.applock.screen.forgotpass

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity

class RecoveryPasscodeActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var mSharePrefDB: SharePref
    private lateinit var mRecoveryPasscodes: Array<String>
    private var isForgotPass = false
    /**
     * Starts at 0, the first question, and is updated only by onItemSelected.
     */
    private var mIndexSelected = 0
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_passcode)
        AdsManager.loadNativeAds(
            this,
            findViewById(R.id.my_template),
            R.string.applock_native_recovery_id
        )
        // initData must run before handleEvents because the click handler reads the lateinit
        // mSharePrefDB.
        initData()
        handleEvents()
    }

    private fun initData() {
        // Decides whether the button verifies an answer or saves a new one, and relabels the
        // button for verifying.
        isForgotPass = intent.getBooleanExtra("IS_FORGOT_PASS", false);
        if (isForgotPass) {
            findViewById<TextView>(R.id.btnSaveRecovery).text = getString(R.string.txt_open_lock)
        }
        mSharePrefDB = SharePref(this)
        mRecoveryPasscodes = resources.getStringArray(R.array.recovery_passcodes)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mRecoveryPasscodes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinnerRecoveryPasscode).adapter = adapter
        findViewById<Spinner>(R.id.spinnerRecoveryPasscode).onItemSelectedListener = this
    }

    private fun handleEvents() {
        findViewById<TextView>(R.id.btnSaveRecovery).setOnClickListener {
            if (isForgotPass) {
                val storedAnswer = mSharePrefDB.getValueString("RECOVERY_PASSWORD")
                // Rebuilds the key the same way saveRecoveryPasscode does, so question 2 with
                // answer " blue " becomes "2_blue". A different question index or a different
                // answer makes the strings unequal and shows the error toast.
                if(storedAnswer == (mIndexSelected.toString() + "_" + findViewById<EditText>(R.id.edtRecoveryAnswer).text.trim())) {
                    val intent = Intent(this, LockTypeActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, getString(R.string.txt_wrong_pin_code), Toast.LENGTH_SHORT).show()
                }
            } else {
                saveRecoveryPasscode()
            }
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }

    private fun gotoNextScreen() {
        val intent = Intent(this, LockScreenActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("PACKAGE_NAME", "")
        startActivity(intent)
    }

    private fun saveRecoveryPasscode() {
        val answer = findViewById<EditText>(R.id.edtRecoveryAnswer).text.toString().trim()
        // The check runs after trimming, so an answer made only of spaces is refused and nothing
        // is saved.
        if (TextUtils.isEmpty(answer)) {
            Toast.makeText(
                this,
                getString(R.string.txt_please_enter_question_answer),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Stored as "<question index>_<answer>"
            mSharePrefDB.setValueString("RECOVERY_PASSWORD", mIndexSelected.toString() + "_" + answer)
            val intent = Intent(this, LockTypeActivity::class.java)
            // Clears the existing task before LockTypeActivity starts, so Back does not return to
            // this setup screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only the position is kept, not the question text, so reordering the recovery_passcodes
        // array would make saved answers stop matching.
        mIndexSelected = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

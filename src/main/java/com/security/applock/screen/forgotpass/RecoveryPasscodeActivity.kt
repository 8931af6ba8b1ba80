/*
 * Lets the user pick a recovery question from a spinner and type an answer, then either stores the
 * pair or checks it against the stored one. initData reads the IS_FORGOT_PASS extra and fills the
 * spinner, and onItemSelected keeps mIndexSelected in step with the spinner. The button wired in
 * handleEvents then branches on isForgotPass. Both branches build the same "<index>_<answer>"
 * string from the trimmed answer, so a check only passes when the same question position and
 * answer are given. Either success opens LockTypeActivity and closes this screen.
 */
package com.security.applock.screen.forgotpass

import android.content.Intent
import android.graphics.Color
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
import com.security.applock.R
import com.security.applock.ads.ResumeAppOpenManager
import com.security.applock.ads.TemplateView
import com.security.applock.database.SharePref
import com.security.applock.screen.lockscreen.LockScreenActivity
import com.security.applock.screen.locktype.LockTypeActivity
import com.security.applock.utils.Utils

class RecoveryPasscodeActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var mSharePrefDB: SharePref
    private lateinit var mRecoveryPasscodes: Array<String>
    /**
     * Spinner position of the chosen question, starting at 0 to match the spinner's first item.
     */
    private var mIndexSelected = 0
    private var isForgotPass = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_recovery_passcode)

        ResumeAppOpenManager.mIsShowAds = true
        initData()
        handleEvents()
    }

    private fun initData() {

        val template: TemplateView = findViewById(R.id.my_template)
        template.setCallToActionViewBackground(Color.BLACK, Color.parseColor("#373636"))
        Utils.loadNativeAds(this, template, getString(R.string.applock_native_recovery_id))
        // Defaults to false when the extra is absent, which puts the screen in set-up mode where
        // the button saves rather than verifies.
        isForgotPass = intent.getBooleanExtra("IS_FORGOT_PASS", false)
       if (isForgotPass){
           findViewById<TextView>(R.id.btnSaveRecovery).setText(getString(R.string.txt_open_lock));
       }


        mSharePrefDB = SharePref(this)
        // Only the position within this array is stored, so reordering the array would change
        // which question a saved index refers to.
        mRecoveryPasscodes = resources.getStringArray(R.array.recovery_passcodes)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mRecoveryPasscodes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinnerRecoveryPasscode).adapter = adapter
        findViewById<Spinner>(R.id.spinnerRecoveryPasscode).onItemSelectedListener = this

    }

    private fun handleEvents() {
        findViewById<TextView>(R.id.btnSaveRecovery).setOnClickListener {
            if (isForgotPass){
                // Same key that saveRecoveryPasscode writes, so this reads the pair set earlier.
                val mRecoveryPasswordDB = mSharePrefDB.getValueString("RECOVERY_PASSWORD")
                // Stored value has the form "<questionIndex>_<answer>"
                val mRecoveryPassword = mIndexSelected.toString() + "_" + findViewById<EditText>(R.id.edtRecoveryAnswer).text.trim()
                // Exact string equality, so case and inner spaces count and only leading or
                // trailing whitespace is dropped. For example, question 2 with the answer " Rex "
                // gives "2_Rex".
                if (mRecoveryPasswordDB == mRecoveryPassword){
                    var intent = Intent(this, LockTypeActivity::class.java)
                    startActivity(intent)
                    finish()
                }else {
                    // On a mismatch the screen stays open for another try.
                    Toast.makeText(this, getString(R.string.txt_wrong_pin_code), Toast.LENGTH_SHORT).show()
                }

            }else {
                saveRecoveryPasscode()

            }

        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }


    private fun gotoNextScreen() {
        val intent = Intent(this, LockScreenActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("PACKAGE_NAME", "")
        startActivity(intent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun saveRecoveryPasscode() {
        val mRecoveryAnswer = findViewById<EditText>(R.id.edtRecoveryAnswer).text.trim().toString()
        // An answer made only of spaces trims to empty and is rejected, so a blank answer is never
        // stored.
        if (TextUtils.isEmpty(mRecoveryAnswer)) {
            Toast.makeText(this, getString(R.string.txt_please_enter_question_answer), Toast.LENGTH_SHORT).show()
        } else {
            mSharePrefDB.setValueString("RECOVERY_PASSWORD", mIndexSelected.toString() + "_" + mRecoveryAnswer)
            val intent = Intent(this, LockTypeActivity::class.java)
            // These flags clear the task stack, so pressing back from LockTypeActivity does not
            // return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes mRecoveryPasscodes because the adapter was built from that array.
        mIndexSelected = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

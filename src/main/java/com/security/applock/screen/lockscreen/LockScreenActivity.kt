/*
 * Shows a lock screen that accepts a PIN, a pattern or a biometric prompt, and on a match either
 * unlocks a locked package or opens the home screen. initData reads the stored password, lock
 * type, theme and launch extras and builds the biometric prompt; initView uses those values to
 * theme the screen and build the keypad; handleEvent then wires the buttons, pattern listener and
 * camera listener, so onCreate must call them in that order. Keypad taps flow through
 * onItemNumberClick into setPassWord, which builds up mPassWord, redraws the dots and compares
 * once it reaches full length. Each failure goes through setWrongPassword, which can take a camera
 * picture that is then scaled, rotated and kept in Constants.original.
 */
package com.security.applock.screen.lockscreen

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.security.applock.MyApplication
import com.security.applock.R
import com.security.applock.adapter.ItemNumberAdapter
import com.security.applock.ads.ResumeAppOpenManager
import com.security.applock.ads.TemplateView
import com.security.applock.callback.OnItemNumberListener
import com.security.applock.database.LockManager
import com.security.applock.database.SharePref
import com.security.applock.database.model.Theme
import com.security.applock.screen.forgotpass.RecoveryPasscodeActivity
import com.security.applock.screen.home.HomeActivity
import com.security.applock.screen.theme.ThemeActivity
import com.security.applock.utils.Constants
import com.security.applock.utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Acts as the keypad adapter's click listener, so every digit, reset and clear tap arrives here
 * through onItemNumberClick with its grid position.
 */
class LockScreenActivity : AppCompatActivity(), OnItemNumberListener {

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var mItemNumberAdapter: ItemNumberAdapter

    /*Saved values*/

    private lateinit var sharePref: SharePref
    /**
     * Stored secret compared against both the typed PIN and the pattern string, so one field
     * serves whichever lock type is active.
     */
    private lateinit var mRealPass: String
    /**
     * Lock type string; "PIN_CODE_4_DIGITS" shortens entry to 4 digits and "PATTERN" swaps the
     * keypad for the pattern view, while any other value keeps the 6-digit keypad.
     */
    private lateinit var mLockType: String
    /**
     * Package taken from the launch intent, empty when absent; gotoNextScreen unlocks and records
     * it only when the screen was opened for another app.
     */
    private lateinit var mLockedPackage: String
    private lateinit var mCurrentTheme: Theme

    /**
     * True when the screen guards another app rather than this one; it decides whether the theme
     * button or the forgotten-password link is shown.
     */
    private var isNotMyApp = false
    /**
     * Failure counter for this activity instance; it only grows, so once it reaches 3 every
     * further failure can take a picture.
     */
    private var mCount = 0

    /**
     * Digits typed so far, never longer than mMaxLengthPassword because setPassWord appends only
     * below that length.
     */
    private var mPassWord = ""
    /**
     * Digit labels in keypad order; shuffled in place of the default order when the safety
     * keyboard is on, and always copied before RESET and CLEAR are inserted.
     */
    private var mListNumber: Array<String> = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    /**
     * Number of digits that completes an entry; 6 by default and lowered to 4 in initView for the
     * 4-digit lock type.
     */
    private var mMaxLengthPassword = 6


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        // Sets the shared flag on ResumeAppOpenManager while this screen is being created.
        ResumeAppOpenManager.mIsShowAds = true

        // initView reads mCurrentTheme, mLockType and sharePref, which initData sets, so this
        // order must stay.
        initData()
        initView()
        handleEvent()

        val nativeAds: TemplateView = findViewById(R.id.my_template)

        Utils.loadNativeAds(

            context = this@LockScreenActivity,
            nativeAdsTemplate = nativeAds,
            nativeAdsId = getString(R.string.applock_native_lock_screen_id),
        )
    }

    private fun initData() {

        sharePref = SharePref(this@LockScreenActivity)

        // Password and lock type come from shared preferences under fixed keys that other screens
        // must write with the same names.
        mRealPass = sharePref.getValueString("PASSWORD")
        mLockType = sharePref.getValueString("LOCK_TYPE")
        // The non-null assertion throws if no theme is stored, so a current theme must be saved
        // before this screen can open.
        mCurrentTheme = sharePref.getCurrentTheme("CURRENT_THEME")!!

        mLockedPackage = intent.getStringExtra("PACKAGE_NAME") ?: ""
        isNotMyApp = intent.getBooleanExtra("IS_NOT_MY_APP", false)

        // Only one of the two controls is made visible: the theme button for another app's lock,
        // or the forgotten-password link for this app's own lock.
        if (isNotMyApp) {
            findViewById<ImageView>(R.id.btnOpenTheme).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvForgotPass).visibility = View.VISIBLE
        }

        // The callback runs on the main thread through this executor, so gotoNextScreen can start
        // activities directly from it.
        executor = ContextCompat.getMainExecutor(this@LockScreenActivity)
        biometricPrompt = BiometricPrompt(
            this@LockScreenActivity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Errors and failed matches only call the base class, leaving the prompt's own
                // behaviour and keeping the user on this screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                }

                // A successful biometric match takes the same exit as a correct PIN or pattern.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d("1111111", "okeeee")
                    gotoNextScreen()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })

        // setConfirmationRequired(true) asks the user to confirm after a passive biometric match,
        // and the negative button text is required when no device credential fallback is set.
        promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(true)
            .build()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // After the default back handling, the home launcher is started so the user lands on the
        // home screen rather than in the app behind the lock.
        super.onBackPressed()
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    override fun onResume() {
        super.onResume()
        // The camera is opened only when the view exists and the permission helper returns false;
        // any exception is printed and ignored, so the screen still works without a camera.
        try {
            if (findViewById<CameraView>(R.id.cameraView) != null && !MyApplication.isPermissinNotGranted(
                    this
                )
            ) findViewById<CameraView>(R.id.cameraView)?.open()
        } catch (ex: java.lang.IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Closing mirrors the opening in onResume under the same conditions, so the camera is
        // released whenever the screen leaves the foreground.
        if (findViewById<CameraView>(R.id.cameraView) != null && !MyApplication.isPermissinNotGranted(
                this
            )
        ) findViewById<CameraView>(R.id.cameraView)?.close()
        Log.d("99999", "clearAppFromRecents")
    }

    private fun clearAppFromRecents() {
        val manager = this
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = manager.appTasks
        if (list.isNotEmpty()) {
            // if the task is not empty, we clear it from recents
            list[0].setExcludeFromRecents(true)
        }
        manager.restartPackage(getPackageName())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Under the same conditions, the camera view is destroyed along with the activity.
        if (findViewById<CameraView>(R.id.cameraView) != null && !MyApplication.isPermissinNotGranted(
                this
            )
        ) findViewById<CameraView>(R.id.cameraView)?.destroy()
    }

    private fun gotoHomeScreen() {
        val intent = Intent(this@LockScreenActivity, HomeActivity::class.java)
        // Clearing the task removes this lock screen from the back stack so Back from home cannot
        // return to it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun initView() {

        Log.d("444444444", mCurrentTheme.getBgTheme(this@LockScreenActivity))
        // The theme background is loaded into a custom target and set as the root layout's
        // background instead of into an ImageView; onLoadCleared does nothing, so the last
        // drawable stays in place.
        Glide.with(this@LockScreenActivity)
            .load(mCurrentTheme.getBgTheme(this@LockScreenActivity))
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })

        findViewById<TextView>(R.id.tvForgotPass).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        val patternLockView: PatternLockView = findViewById(R.id.patternLockView)

        // Theme content colour must be a string Color.parseColor accepts, such as "#RRGGBB", or
        // parsing throws.
        patternLockView.normalStateColor = Color.parseColor(mCurrentTheme.getContentColor())

        if (sharePref.getValueBoolean("IS_USE_FINGERPRINT")) {
            findViewById<ImageView>(R.id.btnFingerPrint).visibility = View.VISIBLE
        }

        // For the 4-digit type the fifth and sixth dots are hidden and the length limit drops, so
        // setPassWord compares after four digits.
        if (mLockType == "PIN_CODE_4_DIGITS") {
            findViewById<ImageView>(R.id.ivDot5).visibility = View.GONE
            findViewById<ImageView>(R.id.ivDot6).visibility = View.GONE
            mMaxLengthPassword = 4
        }

        if (mLockType == "PATTERN") {
            findViewById<PatternLockView>(R.id.patternLockView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnPincode).visibility = View.GONE
        }

        // With the safety keyboard on, a 2000 ms timer ticking every 100 ms reshuffles the digits
        // about twenty times and rebuilds the keypad each tick, so the final layout is the last
        // shuffle.
        if (sharePref.getValueBoolean("SAFETY_KEYBOARD")) {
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

        /**
         * set adapter number
         */

        val rvNumber: RecyclerView = findViewById(R.id.rvNumber)
        // Three columns turn the 12 entries into four rows, the last being RESET, the tenth digit
        // and CLEAR.
        rvNumber.layoutManager = GridLayoutManager(this@LockScreenActivity, 3)

        val listNumber = mListNumber.toList() as ArrayList<String>
        // Inserting at 9 and then 11 gives [d0..d8, RESET, d9, CLEAR], so position 9 is RESET and
        // 11 is CLEAR whatever the digit order; onItemNumberClick relies on these positions.
        listNumber.add(9, "RESET")
        listNumber.add(11, "CLEAR")

        /**
         *
         * set item list
         */
        mItemNumberAdapter = ItemNumberAdapter(
            this@LockScreenActivity, listNumber, this@LockScreenActivity,
            Color.parseColor(mCurrentTheme.getContentColor())
        )
        // The adapter is told not to show the reset button on this screen; position 9 is also
        // ignored in onItemNumberClick.
        mItemNumberAdapter.setShowBtnReset(false)
        findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter
    }

    private fun randomPinCode() {
        // Rebuilds the adapter's list from the current mListNumber with RESET and CLEAR at the
        // same positions as in initView, then redraws all items.
        mItemNumberAdapter.mListNumber = mListNumber.toList() as ArrayList<String>
        mItemNumberAdapter.mListNumber.add(9, "RESET")
        mItemNumberAdapter.mListNumber.add(11, "CLEAR")
        mItemNumberAdapter.notifyDataSetChanged()
    }

    private fun handleEvent() {

        findViewById<ImageView>(R.id.btnOpenTheme).setOnClickListener {
            val intent = Intent(this@LockScreenActivity, ThemeActivity::class.java)
            intent.putExtra(
                "IS_NOT_MY_APP", Constants.IS_LOCKING_OTHER_APP
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // Biometric login is offered only on Android P (API 28) and later; older devices get a
        // toast and stay on the lock screen.
        findViewById<ImageView>(R.id.btnFingerPrint).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricPrompt.authenticate(promptInfo)
            } else {
                Toast.makeText(
                    this@LockScreenActivity,
                    "Your device not supported!", Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<TextView>(R.id.tvForgotPass).setOnClickListener {
            val intent = Intent(this@LockScreenActivity, RecoveryPasscodeActivity::class.java)
            intent.putExtra("IS_FORGOT_PASS", true)
            startActivity(intent)
        }

        findViewById<PatternLockView>(R.id.patternLockView).addPatternLockListener(object :
            PatternLockViewListener {
            override fun onStarted() {
            }

            override fun onProgress(progressPattern: List<PatternLockView.Dot>) {

            }

            // The drawn dots are turned into the library's string form and compared with the
            // stored password; a mismatch counts as a failure and clears the drawing for another
            // try.
            override fun onComplete(pattern: List<PatternLockView.Dot>) {
                val passwordPattern =
                    PatternLockUtils.patternToString(
                        findViewById<PatternLockView>(R.id.patternLockView),
                        pattern
                    )
                if (passwordPattern == mRealPass) gotoNextScreen()
                else {
                    setWrongPassword()
                    findViewById<PatternLockView>(R.id.patternLockView).clearPattern()
                }

            }

            override fun onCleared() {
            }
        })


        if (findViewById<CameraView>(R.id.cameraView) != null && !MyApplication.isPermissinNotGranted(
                this
            )
        ) findViewById<CameraView>(R.id.cameraView)?.addCameraListener(object : CameraListener() {
            // Saves the picture to the app's external Pictures folder as "<millis>.jpg", then
            // keeps a half-size copy rotated upright in Constants.original; an IOException skips
            // the rest silently.
            override fun onPictureTaken(result: PictureResult) {
                val imageData: ByteArray = result.data
                val timeStamp = System.currentTimeMillis().toString()
                val imagePath: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val image = File(imagePath, "$timeStamp.jpg")

                try {
                    FileOutputStream(image).use { out -> out.write(imageData) }
                    var bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    // Halving both sides keeps the aspect ratio, for example 4000x3000 becomes
                    // 2000x1500 with no padding.
                    bitmap = scalePreserveRatio(bitmap, bitmap.width / 2, bitmap.height / 2)
                    // The rotation is read from the EXIF data of the file just written, so the
                    // write must come first.
                    val rotation = getCameraPhotoOrientation(image.path)
                    val matrix = Matrix()
                    matrix.postRotate(rotation.toFloat())
                    Constants.original = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true
                    )

                } catch (e: IOException) {
                }
            }
        })
    }

    private fun gotoNextScreen() {

        // When unlocking another app, its package is saved as the last locked one, LockManager
        // unlocks it, and finishAffinity closes this task so the user returns to that app.
        if (intent.getBooleanExtra("IS_NOT_MY_APP", false)) {
            sharePref.setValueString(
                "LAST_PACKAGE_LOCKED", mLockedPackage
            )
            LockManager(this@LockScreenActivity).unlockApp(mLockedPackage)
            finishAffinity()
        } else {
            gotoHomeScreen()
        }
    }

    /**
     * Appends the given text only while below the limit, then clears all dots and refills the
     * first mPassWord.length of them, so passing the whole shortened string redraws correctly
     * after a backspace.
     */
    private fun setPassWord(pass: String) {
        if (mPassWord.length < mMaxLengthPassword) {
            mPassWord += pass
            resetPassWord()
            when (mPassWord.length) {
                0 -> {
                    mPassWord = ""
                }
                1 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                }
                2 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_white_enable)
                }
                3 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_white_enable)
                }
                4 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_white_enable)
                }
                5 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_password_white_enable)
                }
                6 -> {
                    findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_password_white_enable)
                    findViewById<ImageView>(R.id.ivDot6).setImageResource(R.drawable.bg_password_white_enable)
                }
                else -> {}
            }
        }

        // A full-length entry is checked at once; on a mismatch, the reset is posted 100 ms later
        // so the last dot shows briefly before the dots clear and the failure is recorded.
        if (mPassWord.length == mMaxLengthPassword) {
            if (mPassWord == mRealPass) {
                gotoNextScreen()
            } else {
                (Handler()).postDelayed({
                    resetPassWord()
                    mPassWord = ""
                    setWrongPassword()
                }, 100)
            }
        }
    }

    /**
     * Shows and animates the error text on every failure, whether from the keypad or the pattern
     * view.
     */
    private fun setWrongPassword() {
        mCount++
        findViewById<TextView>(R.id.tvDescription).visibility = View.VISIBLE
        val myAnim = AnimationUtils.loadAnimation(this@LockScreenActivity, R.anim.translate)
        findViewById<TextView>(R.id.tvDescription).startAnimation(myAnim)
        Log.d("66666", mCount.toString())

        // A picture is taken only when the security-image preference is on, at least three
        // failures have occurred, the permission helper returns false and the camera view exists.
        if (sharePref.getValueBoolean("IS_SECURITY_IMAGE_MODE") && mCount >= 3 && !MyApplication.isPermissinNotGranted(
                this
            ) && findViewById<CameraView>(R.id.cameraView) != null
        ) {
            findViewById<CameraView>(R.id.cameraView)?.takePicture()
        }
    }

    private fun resetPassWord() {
        findViewById<ImageView>(R.id.ivDot1).setImageResource(R.drawable.bg_empty_password_white)
        findViewById<ImageView>(R.id.ivDot2).setImageResource(R.drawable.bg_empty_password_white)
        findViewById<ImageView>(R.id.ivDot3).setImageResource(R.drawable.bg_empty_password_white)
        findViewById<ImageView>(R.id.ivDot4).setImageResource(R.drawable.bg_empty_password_white)
        findViewById<ImageView>(R.id.ivDot5).setImageResource(R.drawable.bg_empty_password_white)
        findViewById<ImageView>(R.id.ivDot6).setImageResource(R.drawable.bg_empty_password_white)
    }


    /**
     * Fits imageIn inside newWidth x newHeight without distortion and centres it on a transparent
     * ARGB_8888 canvas of exactly that size; a non-positive target returns the input unchanged.
     */
    private fun scalePreserveRatio(
        imageIn: Bitmap,
        newWidth: Int,
        newHeight: Int
    ): Bitmap {
        if (newHeight <= 0 || newWidth <= 0 || imageIn == null) {
            return imageIn
        }
        // Scaling first by the width factor and, if that overflows, by the height factor picks the
        // smaller factor: 1000x500 into 400x400 gives 0.4, so 400x200.
        val widthFactor = newWidth / imageIn.width.toFloat()
        val heightFactor = newHeight / imageIn.height.toFloat()
        var newWidthTemp: Int =
            Math.floor((imageIn.width * widthFactor).toDouble()).toInt()
        var newHeightTemp: Int =
            Math.floor((imageIn.height * widthFactor).toDouble()).toInt()
        if (newWidthTemp > newWidth || newHeightTemp > newHeight) {
            newWidthTemp = Math.floor((imageIn.width * heightFactor).toDouble()).toInt()
            newHeightTemp = Math.floor((imageIn.height * heightFactor).toDouble()).toInt()
        }
        val scaledBmp: Bitmap = Bitmap.createScaledBitmap(imageIn, newWidthTemp, newHeightTemp, true)
        val retBmp =
            Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(retBmp)
        // Center the scaled image along the axis that has spare room
        val ratioBitmap = newWidthTemp.toFloat() / newHeightTemp
        val ratioMax = newWidth.toFloat() / newHeight
        // For that 400x200 case the bitmap ratio 2.0 is at least the target ratio 1.0, so left is
        // 0 and top is (400 - 200) / 2 = 100.
        val left = if (ratioBitmap >= ratioMax) 0f else (newWidth - scaledBmp.width).toFloat() / 2
        val top = if (ratioBitmap >= ratioMax) (newHeight - scaledBmp.height).toFloat() / 2 else 0f
        canvas.drawBitmap(scaledBmp, left, top, null)
        return retBmp
    }

    /**
     * Converts the EXIF orientation tag into clockwise degrees for Matrix.postRotate; flipped,
     * normal or missing values give 0, as does any read error.
     */
    private fun getCameraPhotoOrientation(imagePath: String): Int {
        var rotate = 0
        try {
            val exif = ExifInterface(File(imagePath).absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return rotate
    }

    /**
     * Position 11 deletes the last digit by clearing mPassWord and replaying the shorter string
     * through setPassWord, so "123" becomes "12" with two filled dots; an empty entry does
     * nothing.
     */
    override fun onItemNumberClick(position: Int) {
        if (position == 11) {
            if (mPassWord.isNotEmpty()) {
                val passWithoutLast = mPassWord.substring(0, mPassWord.length - 1)
                mPassWord = ""
                setPassWord(passWithoutLast)
            }
        } else if (position != 9) {
            setPassWord(mItemNumberAdapter.mListNumber[position])
        }
    }
}

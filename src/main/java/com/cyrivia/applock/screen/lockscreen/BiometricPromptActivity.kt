/*
 * Shows a biometric prompt as soon as the screen is created and, after a successful check, asks
 * LockScreenService to unlock before closing itself. onCreate builds the prompt and its callback,
 * then starts authentication right away. The callback runs on the executor from getExecutor.
 * gotoNextScreen is the only route to the service, and it sends an UNLOCK_SCREEN extra set to true
 * on a service intent.
 */
package com.cyrivia.applock.screen.lockscreen

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.getExecutor
import com.cyrivia.applock.service.LockScreenService

class BiometricPromptActivity : AppCompatActivity() {

    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var biometricPrompt: BiometricPrompt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometric_prompt)

        // The orientation is reset to unspecified on every release except API 26 (Android 8.0),
        // where it is left as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Only a successful authentication moves on. An error, such as Cancel, closes this screen
        // back to the lock; failed attempts leave the prompt open.
        biometricPrompt = BiometricPrompt(
            this,
            getExecutor(),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    finish()
                }

                @RequiresApi(Build.VERSION_CODES.P)
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    super.onAuthenticationSucceeded(result)
                    Log.d("1111111", "okeeee")
                    gotoNextScreen()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })

        // With confirmation required, passive biometrics such as face need an explicit confirm
        // tap. The Cancel text is mandatory because no device-credential fallback is allowed.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(true)
            .build()

        biometricPrompt.authenticate(promptInfo)

    }

    private fun gotoNextScreen() {
        Intent(this@BiometricPromptActivity, LockScreenService::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }.also {
            it.putExtra("UNLOCK_SCREEN", true)
            startService(it)
        }

        // The screen closes right after startService returns, without waiting for the service to
        // act on the unlock.
        finish()
    }
}

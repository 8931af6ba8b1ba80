/*
 * Shows a welcome screen with typed text and a Lottie animation, and when the animation ends it
 * either requests a resume app-open ad or goes straight on to the lock flow. The activity
 * registers itself as the ad manager's listener, so dismiss() also leads into gotoLockScreen after
 * an ad. gotoLockScreen picks the next screen from stored preferences and clears the task. The
 * static ResumeAppOpenManager.mIsShowAds flag is cleared only before the ad request and is set
 * back to true on the other paths and in onDestroy.
 */
package com.security.applock.screen.welcomeback;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.hanks.htextview.typer.TyperTextView;
import com.security.applock.MyApplication;
import com.security.applock.R;
import com.security.applock.ads.ResumeAppOpenManager;
import com.security.applock.database.SharePref;
import com.security.applock.screen.forgotpass.RecoveryPasscodeActivity;
import com.security.applock.screen.lockscreen.LockScreenActivity;
import com.security.applock.screen.locktype.LockTypeActivity;
import com.security.applock.screen.premium.BillingClientSetup;
import com.security.applock.screen.splash.SplashActivity;

public class WelcomeBackActivity extends AppCompatActivity implements ResumeAppOpenManager.AdsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_back);

        // The manager keeps this activity as its listener, which is what lets dismiss() below
        // continue to the lock flow once an ad closes.
        MyApplication.Companion.getResumeAppOpenManager().setAdsListener(this);

        TyperTextView tvInfo = findViewById(R.id.tvInfo);
        tvInfo.animateText(getString(R.string.txt_protect_phone_privacy));

        LottieAnimationView lottieAnimationView = findViewById(R.id.lottieView);

        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The ad path needs all three conditions, and a missing IS_NO_ADS extra defaults
                // to true, so callers must pass false explicitly to skip the ad.
                if (!BillingClientSetup.isUpgraded(WelcomeBackActivity.this)
                        && SplashActivity.IS_SHOW_RESUME_ADS
                        && getIntent().getBooleanExtra("IS_NO_ADS", true)) {
                    ResumeAppOpenManager.mIsShowAds = false;
                    MyApplication.Companion.getResumeAppOpenManager().showAdIfAvailable();
                } else {
                    ResumeAppOpenManager.mIsShowAds = true;
                    gotoLockScreen();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });

    }

    private void gotoLockScreen() {
        Intent intent;
        SharePref sharePref = new SharePref(this);
        String recoveryPass = sharePref.getValueString("RECOVERY_PASSWORD");
        // Recovery passcode setup takes priority: an empty stored recovery password sends the user
        // there even if a lock type is already saved.
        if (recoveryPass.isEmpty()) {
            intent = new Intent(this, RecoveryPasscodeActivity.class);
        } else {
            String lockType = sharePref.getValueString("LOCK_TYPE");
            if (lockType.isEmpty()) {
                intent = new Intent(this, LockTypeActivity.class);
                intent.putExtra("PACKAGE_NAME", "");
            } else {
                intent = new Intent(this, LockScreenActivity.class);
                intent.putExtra("PACKAGE_NAME", "");
            }
        }

        // Clearing the task removes this welcome screen, so Back from the next screen cannot
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the shared flag in case the ad branch cleared it and the activity is torn down
        // without reaching dismiss().
        ResumeAppOpenManager.mIsShowAds = true;
    }

    @Override
    public void dismiss() {
        gotoLockScreen();
    }
}

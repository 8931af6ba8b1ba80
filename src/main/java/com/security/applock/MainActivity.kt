/*
 * Presents one button that walks the user through two system settings screens in turn, first
 * draw-over-other-apps and then usage access, and starts the lock service once both are granted.
 * handleEvent, run from onCreate, opens whichever screen is still needed, with request code 1 or
 * 2. onActivityResult then rechecks the matching permission and either moves from code 1 on to
 * code 2 or starts the service through MyApplication and closes.
 */
package com.security.applock

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.security.applock.MyApplication.Companion.isRequestUsageStatsPermission
import com.security.applock.ads.ResumeAppOpenManager

class MainActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Sets the shared static flag on ResumeAppOpenManager to true each time this screen is
        // created.
        ResumeAppOpenManager.mIsShowAds = true
        handleEvent()
    }

    fun handleEvent() {

        findViewById<TextView>(R.id.btnRequest).setOnClickListener(View.OnClickListener {

            // Below API 23 (M) a click does nothing, and from 23 up a click also does nothing when
            // both permissions are already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    val intent =
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    // Request code 1 marks the overlay screen, and onActivityResult uses it to
                    // chain on to usage access.
                    startActivityForResult(intent, 1)
                } else if (!isRequestUsageStatsPermission(this)) {
                    // Opens usage access by its raw action string, and code 2 routes the return to
                    // the usage-stats recheck.
                    val intent = Intent("android.settings.USAGE_ACCESS_SETTINGS")
                    startActivityForResult(intent, 2)
                }
            }

        })
    }

    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? -> }

    /**
     * Routes on requestCode alone; resultCode and data are not read, and each branch queries the
     * live permission state instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // handleEvent sends code 1 only from API 23 up, so this guard just keeps
            // canDrawOverlays from running on older versions.
            1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Log.d(
                        "222222",
                        "request oke"
                    )
                    // Skips straight past the usage-access screen when that access was already
                    // granted, starting the service and closing here instead.
                    if (!isRequestUsageStatsPermission(this)) {
                        val intent = Intent("android.settings.USAGE_ACCESS_SETTINGS")
                        startActivityForResult(intent, 2)
                    } else {
                        MyApplication.startMyService(this)
                        finish()
                    }
                } else {
                    // On refusal the activity stays open, so the user can press the button again.
                    Log.d(
                        "222222",
                        "request fail"
                    )
                }
            }

            // Reached either from the button or chained from code 1; on success the service is
            // started or restarted and the activity closes, while on refusal it stays open.
            2 -> if (isRequestUsageStatsPermission(this)) {
                Log.d(
                    "222222",
                    "isRequestUsageStatsPermission oke"
                )
                MyApplication.startMyService(this)
                finish()
            } else {
                Log.d(
                    "222222",
                    "isRequestUsageStatsPermission fail"
                )
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


}

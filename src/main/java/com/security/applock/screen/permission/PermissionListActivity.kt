/*
 * Shows whether usage access and drawing over other apps are granted, and sends the user to the
 * matching system settings screens to grant them. onCreate renders the state through initView and
 * then wires the buttons in handleEvent. Each button opens a settings screen with request code 1
 * (overlay) or 2 (usage access). onActivityResult then re-checks that one permission, may set
 * isRequestAllSucess, and runs initView again. initView starts the service and closes the screen
 * only when MyApplication reports every permission granted and the flag is set.
 */
package com.security.applock.screen.permission

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.security.applock.MyApplication
import com.security.applock.R
import com.security.applock.screen.splash.SplashActivity

import kotlinx.android.synthetic.main.activity_permission.*

class PermissionListActivity : AppCompatActivity() {
    // Becomes true once either settings screen returns with its permission granted. Nothing sets
    // it back to false.
    private var isRequestAllSucess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        initView()
        handleEvent()
    }

    // Runs from onCreate and again after each settings result, so it only rewrites labels and
    // colors and may finish the activity.
    private fun initView() {
        val colorGray = ContextCompat.getColor(this, R.color.text_gray_color)
        val colorGreen = ContextCompat.getColor(this, R.color.green)

        if (!MyApplication.isRequestUsageStatsPermission(this)) {
            tvStateUsageStats.text = getString(R.string.txt_state_off)
            tvStateUsageStats.setTextColor(colorGray)
        } else {
            tvStateUsageStats.text = getString(R.string.txt_state_on)
            tvStateUsageStats.setTextColor(colorGreen)
        }

        // canDrawOverlays exists only from API 23, so on older devices the overlay label keeps its
        // layout default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                tvStateOverlay.text = getString(R.string.txt_state_off)
                tvStateOverlay.setTextColor(colorGray)
            } else {
                tvStateOverlay.text = getString(R.string.txt_state_on)
                tvStateOverlay.setTextColor(colorGreen)
            }
        }

        Log.d("1111111", isRequestAllSucess.toString() + "   " + MyApplication.isAllRequestPermission(this))
        // On first launch the flag is still false, so the screen stays open even if both
        // permissions are already granted. If the user returns from either settings screen with
        // that permission granted and MyApplication reports all of them granted, the service
        // starts and the activity closes.
        if(MyApplication.isAllRequestPermission(this) && isRequestAllSucess) {
            MyApplication.startMyService(this)
            finish()
        }
    }

    private fun handleEvent() {
        btnBack.setOnClickListener {
            finish()
        }

        btnOpenOverlayPermission.setOnClickListener {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SplashActivity.IS_READY_SHOW_ADS = false
                    // Request code 1 routes the return to the overlay branch of onActivityResult.
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                        1
                    )
                }
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        btnOpenUsageStatsPermission.setOnClickListener {
            try {
                // Tapping does nothing below API 23 or when usage access is already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !MyApplication.isRequestUsageStatsPermission(this)
                ) {
                    SplashActivity.IS_READY_SHOW_ADS = false
                    // Request code 2 routes the return to the usage-access branch of
                    // onActivityResult.
                    startActivityForResult(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                        2
                    )
                }

            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    // resultCode is not used. Each branch reads the granted state from the system instead.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Below API 23, request code 1 does nothing, not even the super call.
            1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Log.d("222222", "request fail")
                } else {
                    isRequestAllSucess = true
                    Log.d("222222", "request oke")
                }

                initView()
            }
            2 -> {
                if (!MyApplication.isRequestUsageStatsPermission(this)) {
                    Log.d("222222", "isRequestUsageStatsPermission fail")
                } else {
                    isRequestAllSucess = true
                    Log.d("222222", "isRequestUsageStatsPermission oke")
                }
                initView()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

/*
 * Shows the uninstall-protection screen, with warnings that name the app. Depending on
 * Settings.isDeviceAdminApp, it offers either a button to turn device admin off or a layout to
 * turn it on. Enabling launches the admin-activation Intent through resultLauncher, whose callback
 * reads the admin state again and swaps the controls only if admin is now active. Disabling first
 * asks for confirmation in a bottom sheet, and the disable button stays locked while that sheet is
 * open.
 */
package com.cyrivia.applock.screen.vault

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.disableDeviceAdmin
import com.cyrivia.applock.extension.getActiveDeviceAdminIntent
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils

class UninstallProtectionActivity : BaseActivity() {
    private val tvWarning: TextView get() = findViewById(R.id.tvWarning)
    private val tvWarning2: TextView get() = findViewById(R.id.tvWarning2)
    private val tvTipStep2: TextView get() = findViewById(R.id.tvTipStep2)
    private val btnDisableAdmin: TextView get() = findViewById(R.id.btnDisableAdmin)
    private val layoutEnableAdmin: LinearLayout get() = findViewById(R.id.layoutEnableAdmin)
    private val btnBack: ImageView get() = findViewById(R.id.btnBack)
    private val btnEnableAdmin: TextView get() = findViewById(R.id.btnEnableAdmin)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uninstall_protection)

        AdsManager.loadNativeAds(
            context = this,
            nativeView = findViewById(R.id.myTemplate),
            resId = R.string.applock_native_uninstall_protection_id
        )

        initView()
        handleEvents()
    }


    private fun initView() {
        // The resource string is formatted with the app name first and then parsed as HTML in
        // legacy mode, so any markup it contains is rendered.
        tvWarning.text = HtmlCompat.fromHtml(
            String.format(
                getString(R.string.txt_uninstall_is_enable), getString(R.string.app_name)

            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        tvWarning2.text =
            String.format(getString(R.string.txt_des_admin), getString(R.string.app_name))

        tvTipStep2.text =
            String.format(getString(R.string.txt_to_avoid), getString(R.string.app_name))

        // The two controls are always opposite: with admin active, the disable button shows and
        // the enable layout hides; otherwise it is the reverse.
        btnDisableAdmin.isGone = !Settings.isDeviceAdminApp()
        layoutEnableAdmin.isGone = Settings.isDeviceAdminApp()
    }

    private fun handleEvents() {
        btnBack.setOnClickListener {
            finish()
        }

        btnDisableAdmin.setOnClickListener {
            Utils.setTrackEvent(this@UninstallProtectionActivity, "event_click_disable_admin_device")
            // Kept disabled until the sheet is dismissed, so repeated taps cannot open a second
            // dialog.
            btnDisableAdmin.isEnabled = false
            showDialog()
        }


        btnEnableAdmin.setOnClickListener {
            Utils.setTrackEvent(this@UninstallProtectionActivity, "event_click_enable_admin_device")
            activeDeviceAdmin()
        }
    }

    //Active Admin
    private fun activeDeviceAdmin() {
        val intent = getActiveDeviceAdminIntent()
        resultLauncher.launch(intent)
    }


    private fun showDialog() {
        val dialog = Utils.onCreateBottomSheetDialog(
            this@UninstallProtectionActivity, R.layout.layout_dialog_disable_device_admin
        )

        // findViewById on the dialog can return null, hence the safe calls below; a missing button
        // simply gets no listener.
        val btnDisable = dialog.findViewById<LinearLayout>(R.id.btnDisable)
        val btnCancel = dialog.findViewById<LinearLayout>(R.id.btnCancel)

        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }

        btnDisable?.setOnClickListener {
            showSuccess(R.string.txt_disabled)
            // The controls are switched right after the disable call, without reading Settings
            // again as resultLauncher does.
            disableDeviceAdmin()
            btnDisableAdmin.isGone = true
            layoutEnableAdmin.isVisible = true
            dialog.dismiss()
        }

        // Runs after Cancel, after Disable and on any other dismissal, so the button is re-enabled
        // in every case.
        dialog.setOnDismissListener {
            btnDisableAdmin.isEnabled = true
        }

        dialog.show()
    }

    /**
     * The result code is not checked; the admin state is read from Settings instead, so a declined
     * request leaves the screen unchanged.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        Log.d("4444444", "resultLauncher   " + Settings.isDeviceAdminApp())
        if (Settings.isDeviceAdminApp()) {
            AdsManager.setUserOutApp(false)
            showSuccess(R.string.txt_enabled)
            btnDisableAdmin.isVisible = true
            layoutEnableAdmin.isGone = true
        }
    }


}

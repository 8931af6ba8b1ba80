/*
 * Activity helpers. One paints the status bar with a colour resource. The other compares the
 * installed version code with the remote version codes in Constants and, when the app is behind,
 * shows a non-cancelable update dialog.
 */
package com.cyrivia.ads.extensions

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.cyrivia.ads.R
import com.cyrivia.ads.utils.Constants

/**
 * The translucent flag must be cleared and the bar-background flag set, or the status bar colour
 * is not drawn.
 */
fun Activity.changeStatusBarColor(@ColorRes color: Int) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = ContextCompat.getColor(this, color)
}

/**
 * Below MINIMUM_VERSION_CODE the update is forced; below CURERENT_VERSION_CODE it may be done
 * later; otherwise onCompleted runs at once.
 */
fun Activity.showUpdateVersionDialog(requestCode: Int, onCompleted: () -> Unit) {
    // Read as a long through the compat helper, which works on every API level.
    val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    // For example, with current 12 and minimum 11: version 12 skips the dialog, 11 gets it with a
    // later button, and 10 gets it with no way out.
    if (versionCode >= Constants.CURERENT_VERSION_CODE) {
        onCompleted()
        return
    }
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_version)
    dialog.setCancelable(false)
    dialog.findViewById<View>(R.id.btnGotoStore).setOnClickListener {
        // A failure to open the store is swallowed, and the dialog stays up.
        runCatching {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            startActivityForResult(Intent(Intent.ACTION_VIEW, uri), requestCode)
        }
    }
    if (versionCode >= Constants.MINIMUM_VERSION_CODE) {
        dialog.findViewById<View>(R.id.btnDoLater).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                dialog.dismiss()
                onCompleted()
            }
        }
    }
    dialog.show()
}

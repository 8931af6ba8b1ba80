/*
 * Offers two clean-up actions and shows size labels before and after them. When the screen opens
 * it loads a native ad into the template view and fills the labels with random figures. Clearing
 * the cache deletes the internal cache directory recursively through deleteDir. Clearing all data
 * first asks in a dialog, then runs "pm clear" for this package and switches the launcher alias
 * back to the first entry of iconAliases. After an action runs, its button is dimmed, disabled and
 * its label set to zero.
 */
package com.cyrivia.applock.screen.cleardata

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Utils
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import kotlin.random.Random

class ClearDataActivity : BaseActivity() {
    /**
     * Each name is appended to the package name to build a component name in changeIconApp, and
     * index 0 is the alias enabled after data is cleared.
     */
    private val iconAliases = arrayOf(
        "default_0",
        "calculator_icon",
        "calendar_icon",
        "call_icon",
        "clock_icon",
        "music_icon",
        "note_icon",
        "ringtone_icon",
        "weather_icon",
        "audio_icon",
        "camera_icon",
        "download_icon",
        "file_icon",
        "game_icon",
        "notebook_icon",
        "alarm_icon"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_data)

        AdsManager.userOutApp = false
        AdsManager.loadNativeAds(
            this,
            findViewById<TemplateView>(R.id.myTemplate),
            R.string.applock_native_clear_data_id
        )

        initView()
        handleEvent()
    }

    private fun initView() {
        getDirSize(cacheDir)
        externalCacheDir?.let { getDirSize(it) }
        // New random figures are drawn on every initView, so each visit shows different numbers.
        val simulatedCacheSize = 20 + Random.nextFloat() * 30 // simulated cache size between 20 and 50
        val simulatedDataSize = 5 + Random.nextFloat() * 5 // simulated data size between 5 and 10

        val tvCacheInfo = findViewById<TextView>(R.id.tvCacheInfo)
        // txt_cache is a format string that takes a Float, the same one given 0.0f once the cache
        // is cleared.
        tvCacheInfo.text = String.format(getString(R.string.txt_cache), simulatedCacheSize)

        val tvDataInfo = findViewById<TextView>(R.id.tvDataInfo)
        tvDataInfo.text = String.format(getString(R.string.txt_data), simulatedDataSize)
    }

    private fun handleEvent() {
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnBack.setOnClickListener {
            // finishAffinity closes this activity and every activity below it in the same task,
            // not just this screen.
            finishAffinity()
        }

        val btnClearCaches = findViewById<ConstraintLayout>(R.id.btnClearCaches)
        btnClearCaches.setOnClickListener {
            // Dimming and disabling the button stops a second tap, and the label is set to zero
            // before deletion whatever deleteDir returns.
            btnClearCaches.alpha = 0.5f
            btnClearCaches.isEnabled = false
            val tvCacheInfo = findViewById<TextView>(R.id.tvCacheInfo)
            tvCacheInfo.text = String.format(getString(R.string.txt_cache), 0.0f)
            // The activity is its own context here, so only the internal cacheDir is deleted and
            // the external cache is left alone.
            deleteCache(this)
        }

        val btnClearAllData = findViewById<ConstraintLayout>(R.id.btnClearAllData)
        btnClearAllData.setOnClickListener {
            // The button is only dimmed here; it is disabled only when the dialog's clear button
            // is pressed.
            btnClearAllData.alpha = 0.5f
            showDialog()
        }
    }

    /**
     * Enables only the alias equal to targetName and disables every other one. A name not in
     * iconAliases leaves all of them disabled.
     */
    private fun changeIconApp(targetName: String) {
        for (item in iconAliases) {
            val state =
                if (item == targetName) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // DONT_KILL_APP keeps the process alive while each alias is switched on or off.
            packageManager.setComponentEnabledSetting(
                ComponentName(this, "$packageName.$item"),
                state,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun deleteAppData() {
        try {
            val pkg = applicationContext.packageName
            val runtime = Runtime.getRuntime()
            // Runtime.exec starts the command and returns without waiting, so changeIconApp runs
            // while the clear may still be in progress; it is skipped only if exec itself throws.
            runtime.exec("pm clear $pkg")
            changeIconApp(iconAliases[0])
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDialog() {
        val dialog =
            Utils.onCreateDialog(
                this,
                R.layout.layout_dialog_clear_all_data,
                true
            )
        val btnCancel = dialog.findViewById<LinearLayout>(R.id.btnCancel)
        val btnClear = dialog.findViewById<LinearLayout>(R.id.btnClear)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnClear.setOnClickListener {
            val tvDataInfo = findViewById<TextView>(R.id.tvDataInfo)
            tvDataInfo.text = String.format(getString(R.string.txt_data), 0.0f)
            val btnClearAllData = findViewById<ConstraintLayout>(R.id.btnClearAllData)
            btnClearAllData.isEnabled = false

            dialog.dismiss()
            btnClearAllData.alpha = 0.5f
            // The click listener already runs on the UI thread, so runOnUiThread runs
            // deleteAppData right away instead of posting it.
            runOnUiThread {
                deleteAppData()
            }
        }
        // The alpha goes back to 1 however the dialog closes, whether through cancel, clear or
        // dismissal from outside.
        dialog.setOnDismissListener {
            findViewById<ConstraintLayout>(R.id.btnClearAllData).alpha = 1f
        }
        dialog.show()
    }

    private fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun deleteDir(dir: File?): Boolean {
        // Deletion goes depth-first: for cache/a/b.txt it removes b.txt, then a, then cache
        // itself, and the first failed delete returns false at once, leaving the remaining entries
        // in place.
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                // list() gives bare names, so each one is joined to dir to rebuild a full path.
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            // A null path, or one that is neither a file nor a directory, counts as a failure.
            false
        }
    }

    fun getDirSize(dir: File): Long {
        // Adds up the lengths of regular files in every subdirectory, and directory entries
        // themselves add nothing.
        var size: Long = 0
        for (file in dir.listFiles()) {
            if (file != null && file.isDirectory) {
                size += getDirSize(file)
            } else if (file != null && file.isFile) {
                size += file.length()
            }
        }
        return size
    }

    private fun readableFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "kB", "MB", "GB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }
}

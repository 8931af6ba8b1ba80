package com.cyrivia.applock.screen.permission

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyrivia.applock.R
import com.cyrivia.applock.utils.Constants

/**
 * A hint shown over the system settings screen that Home has just opened; any tap closes it and
 * leaves the settings screen in front.
 */
class GuidePermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide_permission)
        val isOptimizeBattery = intent.getBooleanExtra(Constants.IS_OPTIMIZE_BATTERY, false)
        // The tip image belongs only to the battery guide.
        findViewById<ImageView>(R.id.ivTip).visibility = if (isOptimizeBattery) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvDesGuide).setText(
            when {
                isOptimizeBattery -> R.string.txt_select_no_restrictions
                // Home sends this extra with the MIUI start-in-background editor.
                intent.getBooleanExtra(Constants.IS_DISPLAY_OVER_APP, false) -> R.string.txt_find_app_display_pop_up
                else -> R.string.txt_find_app_and_turn_it_on
            }
        )
        // A tap anywhere closes the hint.
        findViewById<View>(R.id.layoutRoot).setOnClickListener { finish() }
    }
}

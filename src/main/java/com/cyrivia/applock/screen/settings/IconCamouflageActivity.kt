/*
 * Lets the user choose a replacement launcher icon from a grid and switches the app's launcher
 * entry to match. onCreate loads a native ad, styles the status bar, builds the icon grid in the
 * background from a typed-array resource and wires the buttons. A grid tap goes to
 * onItemIconClick, which records the chosen drawable and alias suffix, then refreshes the preview
 * and the save button. Save opens a confirmation dialog at once for upgraded users, or after
 * ClaimItDialog for others; confirming stores the icon in Settings and enables only the matching
 * activity alias.
 */
package com.cyrivia.applock.screen.settings

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.IconAdapter
import com.cyrivia.applock.callback.OnItemIconListener
import com.cyrivia.applock.extension.KotlinConstraintSet
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.widget.dialog.ClaimItDialog
import kotlinx.coroutines.cancel

class IconCamouflageActivity : BaseActivity(), OnItemIconListener {

    /**
     * Drawable id of the icon being previewed; it starts as the default logo and is replaced by
     * Settings.iconAppId when that is nonzero.
     */
    var mIconSelected = R.drawable.ic_logo_app_lock
    private lateinit var mIconAdapter: IconAdapter
    /**
     * Alias suffix handed to changeIconApp. It changes only in onItemIconClick, so confirming
     * without tapping a grid item enables the "default_0" alias.
     */
    private var mAppName = "default_0"

    // Suffixes of the launcher activity aliases, one per camouflage icon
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
        setContentView(R.layout.activity_icon_camouflage)

        val templateNative = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadNativeAds(this, templateNative, R.string.applock_native_icon_camouflage_id)

        initData()
        initView()
        handleEvents()
    }

    private fun initData() {
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.permission_bg_color)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    private fun initView() {
        // Save starts disabled and is turned on only by isEnableButtonSave, once the selection
        // differs from the stored icon.
        findViewById<LinearLayout>(R.id.btnSave).isEnabled = false
        findViewById<TextView>(R.id.tvBtnSave).isSelected = false
        // A stored id of 0 means no icon has been saved, so the preview keeps whatever the layout
        // shows.
        if (Settings.iconAppId != 0) {
            mIconSelected = Settings.iconAppId
            Glide.with(this)
                .load(Settings.iconAppId)
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(findViewById<ImageView>(R.id.ivTargetIcon))
        }
        // Passed to IconAdapter together with the alias suffixes and the loaded icon ids.
        val packageList = resources.getStringArray(R.array.app_name_array).toList()

        val listIconArr = ArrayList<Int>()
        // Only one array is listed, but the background loop appends the ids of every listed array
        // in order.
        listIconArr.add(R.array.new_icon_array)

        // Icon ids are read off the main thread, and the grid and adapter are built only in
        // onPostExecute once the list is ready.
        executeAsyncTask(lifecycleScope,
            onPreExecute = {

            },
            doInBackground = {
                val iconList = ArrayList<Int>()
                for (icon in listIconArr) {
                    val typedArray = resources.obtainTypedArray(icon)
                    val length = typedArray.length()
                    for (iconId in 0 until length) {
                        // An entry that is not a resource reference is added as 0, the default
                        // given here.
                        iconList.add(typedArray.getResourceId(iconId, 0))
                    }
                    // Recycling must wait until every entry is read, because the typed array
                    // cannot be used afterwards.
                    typedArray.recycle()
                }

                return@executeAsyncTask iconList
            },
            onPostExecute = {
                val rvIcon = findViewById<RecyclerView>(R.id.rvIconApp)
                rvIcon.layoutManager = GridLayoutManager(this, 3)
                mIconAdapter = IconAdapter(this, iconAliases, it, packageList, this)
                findViewById<RecyclerView>(R.id.rvIconApp).adapter = mIconAdapter
            })

        // When the remote flag is set, the ad is pinned to the bottom of the root and save sits
        // directly above it; otherwise the layout file's positions stay.
        if (RemoteConfig.getIsButtonSaveTopOfNativeIconCamouflage()) {
            // Pin the first view to the parent bottom and stack the second one on top of it
            KotlinConstraintSet().apply {
                clone(findViewById<ConstraintLayout>(R.id.root))

                // When margin is null, both views are connected with no margin.
                margin?.let {
                    connect(R.id.myTemplate, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, it)
                } ?: connect(R.id.myTemplate, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                margin?.let {
                    connect(R.id.btnSave, ConstraintSet.BOTTOM, R.id.myTemplate, ConstraintSet.TOP, it)
                } ?: connect(R.id.btnSave, ConstraintSet.BOTTOM, R.id.myTemplate, ConstraintSet.TOP)

            }.applyTo(findViewById<ConstraintLayout>(R.id.root))


        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope that the icon-list task was started in.
        lifecycleScope.cancel()
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnBack).apply {
            setOnClickListener {
                finish()
            }
        }
        findViewById<LinearLayout>(R.id.btnSave).apply {
            setOnClickListener {
                // Non-upgraded users see ClaimItDialog with the stored and selected icon ids, and
                // the confirmation dialog opens only from its callback.
                if (BillingHelper.isUpgraded()) {
                    showDialog()
                } else {
                    ClaimItDialog(this@IconCamouflageActivity, Settings.iconAppId, mIconSelected) {
                        showDialog()
                    }.show()
                }
            }
        }
    }

    fun showDialog() {
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_change_icon_app)

        // Setup Image
        Glide.with(this@IconCamouflageActivity)
            .load(mIconSelected)
            .placeholder(R.drawable.loading)
            .error(R.drawable.ic_logo_app_lock)
            .into(dialog.findViewById<ImageView>(R.id.ivIconApp))

        dialog.findViewById<LinearLayout>(R.id.btnCancel).apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.btnRestart).apply {
            setOnClickListener {
                // The icon is stored before isEnableButtonSave runs, so the two ids now match and
                // save is disabled before the launcher alias is switched.
                Settings.iconAppId = mIconSelected
                isEnableButtonSave()
                dialog.dismiss()
                changeIconApp(mAppName)
            }
        }

        dialog.show()
    }

    private fun changeIconApp(targetName: String) {
        // Every entry of iconAliases is resolved as "<packageName>.<suffix>", so each suffix must
        // match an activity-alias declared under that name.
        for (componentName in iconAliases) {
            // Each alias is disabled unless its suffix equals targetName; DONT_KILL_APP asks the
            // system not to kill the app while the components change.
            var mNewIconState: Int = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            if (componentName == targetName) {
                mNewIconState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }
            packageManager.setComponentEnabledSetting(
                ComponentName(this@IconCamouflageActivity, applicationContext.packageName + "." + componentName),
                mNewIconState,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun isEnableButtonSave() {
        // For example, with a stored id of 0 and the default logo selected, the two ids differ but
        // count as unchanged, so save stays disabled.
        if (mIconSelected != Settings.iconAppId && !(mIconSelected == R.drawable.ic_logo_app_lock && Settings.iconAppId == 0)) {
            findViewById<LinearLayout>(R.id.btnSave).isEnabled = true
            findViewById<TextView>(R.id.tvBtnSave).isSelected = true
        } else {
            findViewById<LinearLayout>(R.id.btnSave).isEnabled = false
            findViewById<TextView>(R.id.tvBtnSave).isSelected = false
        }
    }

    override fun onItemIconClick(iconId: Int, appName: String, position: Int) {
        mIconSelected = iconId
        mAppName = appName
        // Rebinds every grid cell after the selection changes.
        mIconAdapter.notifyDataSetChanged()
        isEnableButtonSave()
        Glide.with(this@IconCamouflageActivity).load(
            mIconSelected
        ).placeholder(R.drawable.loading)
            .error(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.ivTargetIcon))
    }
}

/*
 * Shows the trashed backup files in a three-column grid and opens a preview screen for a chosen
 * item. Files are loaded off the main thread through mHideManager. When the load finishes,
 * loadData rebuilds the adapter and showNoFileLayout picks between the grid and the empty layout.
 * A preview goes through the ad flow: onPreview stores the Intent in mIntent, and onAdDismissed
 * launches it later, so mIntent must be set before onAdDismissed runs. An OK result from the
 * preview reloads the list and makes back return RESULT_OK.
 */
package com.cyrivia.applock.screen.vault

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.FileLockedAdapter
import com.cyrivia.applock.callback.OnItemFileLockedListener
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.preview.InfoActivity
import com.cyrivia.applock.utils.hider.Backup
import kotlinx.coroutines.cancel

class TrashActivity : BaseActivity(), OnItemFileLockedListener {
    /**
     * Each access runs findViewById again; the view is not cached in a field.
     */
    private val rvImage: RecyclerView get() = findViewById(R.id.rvImage)
    private val layoutEmpty: LinearLayout get() = findViewById(R.id.layoutEmpty)
    private val btnBack: ImageView get() = findViewById(R.id.btnBack)
    private val layoutLoadingAds: RelativeLayout get() = findViewById(R.id.layoutLoadingAds)
    /**
     * Built again on every loadData, so it is only set once the first background load has
     * finished.
     */
    private lateinit var mItemImageAdapter: FileLockedAdapter
    /**
     * Shared by the adapter and onPreview, so a position from the adapter is an index into this
     * list.
     */
    private lateinit var mFiles: ArrayList<Backup>

    /**
     * Becomes true once any preview returns RESULT_OK and then stays true, so back reports
     * RESULT_OK even if later previews do not.
     */
    private var isUpdateHomeData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trash)
        AdsManager.loadCollapseBannerAds(
            activity = this,
            adContainer = findViewById(R.id.adView),
            id = getString(R.string.applock_collapsible_banner_id)
        )
        initData()
        initView()
        handleEvents()
    }

    private fun initData() {
        mFiles = arrayListOf()
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }

    private fun initView() {
        loadData()
    }

    private fun loadData() {
        // mFiles is refilled on the main thread once the background load is done; if
        // mHideManager is null the list stays empty and the empty layout shows.
        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {
            mHideManager?.getAllFileByType(isTrash = true)
        }, onPostExecute = { found ->
            mFiles.clear()
            found?.let { mFiles.addAll(it) }
            rvImage.layoutManager = GridLayoutManager(this, 3)
            mItemImageAdapter = FileLockedAdapter(this, mFiles, this)
            rvImage.adapter = mItemImageAdapter
            showNoFileLayout()
        })
    }

    /**
     * Visibility follows list size: with zero files the grid is hidden and layoutEmpty is shown;
     * with one or more files it is the reverse.
     */
    private fun showNoFileLayout() {
        rvImage.isVisible = mFiles.isNotEmpty()
        layoutEmpty.isGone = mFiles.isNotEmpty()
    }

    private fun handleEvents() {
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isUpdateHomeData) {
                        setResult(RESULT_OK)
                    }
                    finish()
                }
            })
    }

    /**
     * Holds the preview Intent between onPreview and onAdDismissed; it stays null until the first
     * preview.
     */
    private var mIntent: Intent? = null
    override fun onItemClick(position: Int) {
    }

    override fun onPreview(position: Int) {
        mIntent = Intent(this, InfoActivity::class.java)
        mIntent?.putExtra("NAME", mFiles[position].name)
        // Marks the preview as opened from the trash list.
        mIntent?.putExtra("FROM_TRASH", true)
        showAds(mIntent)
    }

    /**
     * Registered as a field initializer, before onCreate, because the Activity Result API requires
     * registration before the activity is started.
     */
    private val startResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                isUpdateHomeData = true
                loadData()
            }
        }

    /**
     * Hides the loading overlay that onWaitAds showed, then starts the stored preview Intent.
     */
    override fun onAdDismissed() {
        layoutLoadingAds.isGone = true
        startResult.launch(mIntent)
    }

    override fun onWaitAds() {
        layoutLoadingAds.isVisible = true
    }

}

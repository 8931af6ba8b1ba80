/*
 * Full-screen preview of one file whose path and media type come from the intent, shown as a
 * zoomable image or an ExoPlayer video, with a button that toggles a selected mark. The player
 * follows the lifecycle: created and started in initView, released in onPause and onStop, and
 * rebuilt in onResume, where it is prepared but not started. When the mark is on at back time, the
 * path goes back to the caller with RESULT_OK.
 */
package com.cyrivia.applock.screen.preview

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Constants

import java.io.File

class PreviewActivity : BaseActivity() {

    private var mPath: String = ""
    // 1 = picture, 2 = video
    private var mType: Int = Constants.IMAGE
    /**
     * True while the file is marked selected; read when going back.
     */
    private var mIsUpdateData: Boolean = false
    private var mExoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        initView()
        handleEvent()
    }

    private fun initView() {
        // A missing PATH becomes the string "null", which is not empty, so the guard in
        // initializePlayer does not stop it.
        mPath = intent.getStringExtra("PATH").toString()
        // Defaults to IMAGE when the caller passes no TYPE.
        mType = intent.getIntExtra("TYPE", Constants.IMAGE)
        findViewById<PhotoView>(R.id.imgPreview).visibility =
            if (mType == Constants.IMAGE) View.VISIBLE else View.GONE
        findViewById<PlayerView>(R.id.videoView).visibility =
            if (mType == Constants.VIDEO) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvTitle).text = File(mPath).name
        if (mType == Constants.IMAGE) {
            Glide.with(this)
                .load(mPath)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_empty_photo)
                .into(findViewById<PhotoView>(R.id.imgPreview))
        } else {
            initializePlayer()
            mExoPlayer?.play()
        }
    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    private fun initializePlayer() {
        if (mPath == "") return
        val exoPlayer = ExoPlayer.Builder(this).build()
        val playerView = findViewById<PlayerView>(R.id.videoView)
        playerView.player = exoPlayer
        val mediaItem = MediaItem.fromUri(mPath)
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        mExoPlayer = exoPlayer
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        if (mExoPlayer == null) {
            initializePlayer()
        }
    }

    private fun releasePlayer() {
        mExoPlayer?.release()
        mExoPlayer = null
    }

    override fun handleOnBackPressed() {
        Log.d("55556666", "handleOnBackPressed")
        // Without the mark no result is set, so the caller gets the default RESULT_CANCELED.
        if (mIsUpdateData) {
            val intent = Intent()
            intent.putExtra("PATH", mPath)
            setResult(RESULT_OK, intent)
        }
        finish()
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            // Goes through the back dispatcher rather than calling finish directly.
            onBackPressedDispatcher.onBackPressed()
        }
        findViewById<ImageView>(R.id.btnSelect).setOnClickListener {
            // The icon follows the state before the flip: a selected file shows the unselect icon
            // and becomes unselected.
            if (mIsUpdateData) {
                findViewById<ImageView>(R.id.btnSelect).setImageResource(R.drawable.ic_unselect_photo)
            } else {
                findViewById<ImageView>(R.id.btnSelect).setImageResource(R.drawable.ic_select_photo)
            }
            mIsUpdateData = !mIsUpdateData
        }
    }
}

/*
 * Shows one hidden file, found by the NAME extra, as a zoomable image or an ExoPlayer video, and
 * offers rotate, properties, share, unhide, move to trash, permanent delete, or recover when
 * opened from trash. The order in onCreate matters: initData resolves the backup record and its
 * type, then initView uses that record to pick the view, set the title and compute mPath through
 * the hide manager, and then handleEvent wires the buttons. mBackup and mPath are shared by every
 * file action, and each one returns without effect when no record was found. A successful recover,
 * trash, delete or unhide ends in onBackScreen.
 */
package com.cyrivia.applock.screen.preview

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.cyrivia.ads.AdsManager
import com.cyrivia.ads.nativead.TemplateView
import com.cyrivia.applock.R
import com.cyrivia.applock.extension.getSizeInMb
import com.cyrivia.applock.extension.showSuccess
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.extension.toDateTimeProperty
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.utils.hider.Backup

import java.io.File

class InfoActivity : BaseActivity() {

    // 1 = picture, 2 = video
    private var mType: Int = Constants.IMAGE
    /**
     * Empty until initView resolves it from the backup name; initializePlayer and shareImage treat
     * empty as nothing to play or share.
     */
    private var mPath: String = ""
    /**
     * Non-null only between initializePlayer and releasePlayer; onResume uses null to decide
     * whether to rebuild.
     */
    private var mExoPlayer: ExoPlayer? = null
    /**
     * Null when no backup matches the NAME extra; the file actions check it before using the hide
     * manager.
     */
    private var mBackup: Backup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        val templateView = findViewById<TemplateView>(R.id.myTemplate)
        AdsManager.loadNativeAds(this, templateView, R.string.applock_native_info_id)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        // A missing NAME extra becomes the string "null" through toString and is looked up like
        // any other name.
        val name = intent.getStringExtra("NAME").toString()
        mBackup = mHideManager?.findBackupByName(name)
        mBackup?.let {
            // Without a match mType keeps its IMAGE default.
            mType = it.type
        }
    }

    private fun initView() {
        val isFromTrash = intent.getBooleanExtra("FROM_TRASH", false)
        // From trash the option bar turns INVISIBLE, keeping its space, and recover shows;
        // otherwise recover is GONE.
        findViewById<LinearLayout>(R.id.layoutOption).visibility =
            if (isFromTrash) View.INVISIBLE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutRecover).visibility =
            if (isFromTrash) View.VISIBLE else View.GONE
        // The trash and recover bars above are set even without a record; everything below needs
        // one.
        if (mBackup == null) return
        findViewById<TextView>(R.id.tvTitlePage).text = File(mBackup!!.path).name
        findViewById<PlayerView>(R.id.videoView).visibility =
            if (mType == Constants.VIDEO) View.VISIBLE else View.GONE
        findViewById<PhotoView>(R.id.imgPreview).visibility =
            if (mType == Constants.IMAGE) View.VISIBLE else View.GONE
        // Rotate is INVISIBLE rather than GONE for video, so the toolbar layout does not shift.
        findViewById<ImageView>(R.id.btnRotate).visibility =
            if (mType == Constants.VIDEO) View.INVISIBLE else View.VISIBLE
        mHideManager?.let {
            mPath = it.getOriginalPath(mBackup!!.name)
            if (mType == Constants.IMAGE) {
                Glide.with(this)
                    .load(mPath)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_empty_photo)
                    .into(findViewById<PhotoView>(R.id.imgPreview))
            } else {
                initializePlayer()
                // play() is called only here, on first display; a player rebuilt later in onResume
                // is prepared but not started.
                mExoPlayer?.play()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Released in both onPause and onStop; releasePlayer nulls the field, so the second call
        // does nothing.
        releasePlayer()
    }

    private fun initializePlayer() {
        // Guards against building a player when no path was resolved.
        if (mPath == "") return
        val exoPlayer = ExoPlayer.Builder(this@InfoActivity).build()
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
        // The player made in initView is still set at the first onResume, so only a return after
        // onPause or onStop rebuilds it.
        if (mExoPlayer == null) {
            initializePlayer()
        }
    }

    private fun releasePlayer() {
        mExoPlayer?.release()
        mExoPlayer = null
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.btnRotate).setOnClickListener {
            // Disabled until the animation ends, so quick taps cannot start from a half-finished
            // angle; each tap adds 90 to the current rotation, e.g. 0, 90, 180.
            findViewById<ImageView>(R.id.btnRotate).isEnabled = false
            findViewById<PhotoView>(R.id.imgPreview).animate()
                .rotation(findViewById<PhotoView>(R.id.imgPreview).rotation + 90)
                .start()
            // Re-enable the rotate button once the rotation has finished
            findViewById<PhotoView>(R.id.imgPreview).animate()
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ImageView>(R.id.btnRotate).isEnabled = true
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
        }
        findViewById<ImageView>(R.id.btnInfo).setOnClickListener {
            showPropertyDialog()
        }
        findViewById<LinearLayout>(R.id.btnRecover).setOnClickListener {
            mBackup?.let { backup ->
                backup.isDelete = false
                mHideManager?.updateFile(backup)
                onBackScreen()
            }
        }
        findViewById<LinearLayout>(R.id.btnDelete2).setOnClickListener {
            deleteFile()
        }
        findViewById<ImageView>(R.id.btnShare).setOnClickListener {
            shareImage()
        }
        findViewById<ImageView>(R.id.btnUnLock).setOnClickListener {
            showUnHideDialog()
        }
        findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            showDeleteDialog()
        }
    }

    private fun shareImage() {
        try {
            if (mBackup == null || mPath == "") return
            val file = File(mPath)
            if (file.exists()) {
                val uri = FileProvider.getUriForFile(
                    this,
                    "com.cyrivia.applock.provider",
                    file
                )
                val shareIntent: Intent = Intent(Intent.ACTION_SEND)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.setType("*/*")
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Added to the read grant above, which stays on the intent.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.startActivity(Intent.createChooser(shareIntent, "share.."))
            }
        } catch (e: Exception) {
            // Failures such as getUriForFile rejecting a path outside the provider's configured
            // roots are logged and swallowed.
            Log.d("444444444", e.message.toString())
            e.printStackTrace()
        }
    }

    private fun showPropertyDialog() {
        val dialog = Utils.onCreateBottomSheetDialog(this, R.layout.layout_dialog_property)
        if (mBackup == null) return
        val file = File(mPath)
        val sizeInMb = file.getSizeInMb()
        // The name comes from the backup's path while path, size and date come from the file at
        // mPath.
        dialog.findViewById<TextView>(R.id.tvName).text = File(mBackup!!.path).name
        dialog.findViewById<TextView>(R.id.tvPath).text = file.path
        // Two decimals, e.g. 1.234 MB is shown as "1.23 MB".
        dialog.findViewById<TextView>(R.id.tvSize).text = "%.2f MB".format(sizeInMb)
        dialog.findViewById<TextView>(R.id.tvLastModified).text =
            file.lastModified().toDateTimeProperty()
        dialog.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showUnHideDialog() {
        // Without a backup the dialog is not shown.
        if (mBackup == null) return
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_unhide)
        dialog.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        // The button is only reachable when not from trash.
        val fileName = File(mBackup!!.path).name
        // The confirmation text embeds the file name from the backup's path.
        dialog.findViewById<TextView>(R.id.tvDescription).text = getString(R.string.txt_the_file, fileName)
        dialog.findViewById<LinearLayout>(R.id.btnOke).setOnClickListener {
            mBackup?.let {
                // The dialog closes and the screen finishes only through the callback passed to
                // unHideFile.
                mHideManager?.unHideFile(mPath, {
                    dialog.dismiss()
                    onBackScreen()
                })
            }
        }
        dialog.show()
    }

    private fun showDeleteDialog() {
        // Without a backup the dialog is not shown.
        if (mBackup == null) return
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_delete_file)
        // Move to trash only sets isDelete and saves the record; the file on disk stays.
        dialog.findViewById<LinearLayout>(R.id.btnMoveToTrash).setOnClickListener {
            mBackup?.let {
                dialog.dismiss()
                mBackup?.let { backup ->
                    backup.isDelete = true
                    mHideManager?.updateFile(backup)
                }
                this.showSuccess(R.string.txt_moved)
                onBackScreen()
            }
        }
        val fileName = File(mBackup!!.path).name
        dialog.findViewById<TextView>(R.id.tvDescriptionDelete).text =
            getString(R.string.txt_are_you_sure, fileName)
        // The second choice deletes for good, through deleteFile.
        dialog.findViewById<LinearLayout>(R.id.btnDeleteFile).setOnClickListener {
            dialog.dismiss()
            deleteFile()
        }
        dialog.show()
    }

    private fun deleteFile() {
        mBackup?.let {
            // The record is removed only when the file was deleted; a failed delete, e.g. a file
            // already missing, keeps the record and shows a warning.
            val isDeleteComplete = File(mPath).delete()
            if (isDeleteComplete) {
                mHideManager?.removeFile(it)
                onBackScreen()
            } else {
                showWarning(getString(R.string.txt_something_went_wrong))
            }
        }
    }

    /**
     * Sets RESULT_OK for the launching screen before closing.
     */
    fun onBackScreen() {
        setResult(RESULT_OK)
        finish()
    }
}

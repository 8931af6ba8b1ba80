/*
 * Hides media files by moving each one into a private folder under a name hashed from its full
 * path, and records a Backup entry for it (hashed name, last-modified time, original path, image
 * or video) so it can be restored later. setFiles fills a list held in the companion, which doWork
 * reads directly, so it must be called before run. run enqueues one unique work request and
 * returns LiveData that carries its state and the "Progress" count. The stored entry list is read
 * once, appended to, and saved when the last file is reached or when the worker is stopped.
 */
package com.cyrivia.applock.utils.hider

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyrivia.applock.extension.mimeType
import com.cyrivia.applock.extension.notifyMediaScanFile
import com.cyrivia.applock.utils.Constants
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.CancellationException

class HidingWorker(private val context: Context, params: WorkerParameters) :
    BaseWorker(context, params) {
    override suspend fun doWork(): Result {

        createFolderIfNotExist()

        // The list is a mutable copy of the stored entries, so new entries are added to the
        // existing index rather than replacing it.
        val backups = ArrayList(readJsonFile())

        files.forEachIndexed { index, file ->
            // The hidden name comes from the whole path, so files of the same name in different
            // folders are kept apart.
            val md5FileName = AESUtils.getMd5Hash(file.absolutePath)
            // Any MIME type that does not start with "image", for example "video/mp4", is recorded
            // as a video.
            val type = if (file.mimeType().startsWith("image")) Constants.IMAGE else Constants.VIDEO
            // The timestamp is taken before the move so that unhiding can put back the original
            // time.
            val lastModify = file.lastModified()
            val path = file.absolutePath
            backups.add(Backup(md5FileName, lastModify, path, type))

            val fromFile = File(file.path)
            val toFile = File(mDirPath, md5FileName)
            moveFile(fromFile, toFile)
            // The index is saved with the last file, whether or not its original could be deleted.
            if (index == files.size - 1) saveJson(backups)
            // The media scan notice for the old path is sent only once the original is gone, so it
            // reflects the removal.
            if (fromFile.delete()) {
                context.notifyMediaScanFile(file.path)
            } else {
                // The failure result is not returned; processing goes on with the next file
                Result.failure(workDataOf(PARAM_PROGRESS to (index + 1)))
                return@forEachIndexed
            }

            // Progress counts the files handled so far, so the third file (index 2) reports 3.
            val progress = (index + 1)
            setProgress(workDataOf(PARAM_PROGRESS to progress))

            try {
                delay(200)
            } catch (e: CancellationException) {
                Log.d("116666699999996", "Cancelled")
            }

            // isStopped becomes true after stop cancels the unique work; the check runs only after
            // the current file has been fully handled.
            if (isStopped) {
                Log.d("116666699999996", "isStopped")
                // The files moved so far keep their entries, so they can be unhidden.
                saveJson(backups)
                return Result.success(workDataOf(PARAM_PROGRESS to progress))
            }
        }

        // The reported count is files.size even when some originals could not be deleted.
        return Result.success(workDataOf(PARAM_PROGRESS to files.size))
    }

    companion object {
        private const val WORK_NAME = "HidingWorker"

        const val PARAM_PROGRESS = "Progress"

        private val files = ArrayList<File>()

        fun setFiles(files: List<File>) {
            HidingWorker.files.clear()
            HidingWorker.files.addAll(files)
        }

        /**
         * REPLACE cancels any unfinished hiding run enqueued under the same name before this one
         * starts.
         */
        fun run(context: Context): LiveData<WorkInfo> {
            val hidingWorker = OneTimeWorkRequest
                .Builder(HidingWorker::class.java)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                hidingWorker
            )

            return workManager.getWorkInfoByIdLiveData(hidingWorker.id)
        }

        fun stop(context: Context) {
            Log.d("116666699999996", "stop")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME)
        }
    }
}

/*
 * Restores hidden files to the paths recorded when they were hidden. For each Backup passed to
 * setFiles, it finds the stored entry by its hashed name, moves the hidden file back to the
 * original path, deletes the hidden copy, and puts back the recorded last-modified time. It then
 * drops the entry from the index, which is saved after the last listed file. run, stop and
 * progress reporting follow the same unique-name, REPLACE and LiveData pattern as the hiding
 * worker.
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
import com.cyrivia.applock.extension.notifyMediaScanFile
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.CancellationException

class UnhidingWorker(private val context: Context, params: WorkerParameters) :
    BaseWorker(context, params) {

    override suspend fun doWork(): Result {
        // Entries are removed from this copy as files are restored, and the copy then becomes the
        // new saved index.
        val backups = ArrayList(readJsonFile())
        files.forEachIndexed { index, backupFile ->
            val hiddenPath = mDirPath + backupFile.name
            val file = File(hiddenPath)
            val md5FileName = file.name

            // The entry is looked up in the stored index by hashed name; if none is found, the
            // file is skipped with no move and no progress update.
            val backup = findBackupByName(md5FileName)

            if (backup != null) {

                val fromFile = File(hiddenPath)
                val toFile = File(backup.path)

                moveFile(fromFile, toFile)

                if (fromFile.delete()) {
                    // This puts back the time recorded when the file was hidden, so the restored
                    // file keeps its original date.
                    toFile.setLastModified(backup.lastModified)
                    context.notifyMediaScanFile(backup.path)

                    backups.remove(backup)

                    // The index is saved only when the entry at the last list position has been
                    // restored.
                    if (index == files.size - 1) {
                        saveJson(backups)
                    }

                    val progress = (index + 1)
                    setProgress(workDataOf(PARAM_PROGRESS to progress))

                    try {
                        delay(200)
                    } catch (e: CancellationException) {
                        Log.d("116666699999996", "Cancelled")
                    }

                    if (isStopped) {
                        Log.d("116666699999996", "isStopped")
                        // The result reports the count restored so far, for example 2 if the stop
                        // is seen after the second file.
                        return Result.success(workDataOf(PARAM_PROGRESS to progress))
                    }

                } else {
                    // The failure result is not returned; processing goes on with the next file
                    Result.failure(workDataOf(PARAM_PROGRESS to (index + 1)))
                }
            }
        }

        return Result.success(workDataOf(PARAM_PROGRESS to files.size))
    }

    companion object {
        private const val WORK_NAME = "UnhidingWorker"

        const val PARAM_PROGRESS = "Progress"

        /**
         * The pending Backup list is held in the companion and read directly by doWork, so
         * setFiles must be called before run.
         */
        private val files = ArrayList<Backup>()

        fun setFiles(files: List<Backup>) {
            UnhidingWorker.files.clear()
            UnhidingWorker.files.addAll(files)
        }

        fun run(context: Context): LiveData<WorkInfo> {
            val unhiddingWorker = OneTimeWorkRequest
                .Builder(UnhidingWorker::class.java)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                unhiddingWorker
            )

            return workManager.getWorkInfoByIdLiveData(unhiddingWorker.id)
        }

        /**
         * Cancellation is by unique name; doWork notices it only through isStopped after finishing
         * the current file.
         */
        fun stop(context: Context) {
            Log.d("116666699999996", "stop")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME)
        }
    }
}

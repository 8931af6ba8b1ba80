/*
 * Moves files into and out of one hidden folder at mDirPath and keeps a JSON index of Backup
 * records with each file's original path and modification time. Hiding renames a file to an MD5
 * hash of its absolute path, adds a Backup, moves the file and saves the index. Unhiding finds the
 * Backup by hidden name, moves the file back, restores its timestamp and drops the record. Each
 * method reads the index afresh and writes back the whole list it read, then tells the media
 * scanner about the path.
 */
package com.cyrivia.applock.utils.hider

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import com.cyrivia.applock.extension.mimeType
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.hider.BaseWorker.Companion.createFolderIfNotExist
import com.cyrivia.applock.utils.hider.BaseWorker.Companion.mDirPath
import com.cyrivia.applock.utils.hider.BaseWorker.Companion.moveFile
import com.cyrivia.applock.utils.hider.BaseWorker.Companion.readJsonFile
import com.cyrivia.applock.utils.hider.BaseWorker.Companion.saveJson
import java.io.File

class HideManager(private val context: Context) {
    fun getOriginalPath(name: String): String {
        // The name is appended to mDirPath as a plain string, with no separator added between
        // them.
        return mDirPath + name
    }

    fun unHideFile(currentPath: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        val file = File(currentPath)
        val name = file.name
        // Only the file name of currentPath is used for the lookup. If no record matches, nothing
        // moves and neither callback runs.
        val backup = findBackupByName(name)
        backup?.let {
            val source = File(currentPath)
            val destination = File(backup.path)
            moveFile(source, destination)

            // The restore counts only once the hidden copy is deleted. On failure the record stays
            // in the index, and onDone runs before removeFile, so the record is still there while
            // onDone runs.
            if (source.delete()) {
                destination.setLastModified(backup.lastModified)
                context.notifyMediaScanFile(backup.path)
                onDone.invoke()
                removeFile(backup)
            } else {
                onError.invoke()
            }
        }
    }

    fun removeFile(file: Backup) {
        // ArrayList.remove drops the first element equal to file, so the argument must compare
        // equal to a record read from the index, such as one returned by findBackupByName.
        val mData = ArrayList(readJsonFile())
        mData.remove(file)
        saveJson(mData)
    }

    fun updateFile(backup: Backup) {
        val mData = ArrayList(readJsonFile())
        // Only isDelete is copied, to every record with the same name. The other fields of backup
        // are ignored.
        mData.forEach {
            if (it.name == backup.name) {
                it.isDelete = backup.isDelete
            }
        }
        saveJson(mData)
    }

    fun unHideFiles(files: List<Backup>, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        val mData = ArrayList(readJsonFile())
        files.forEachIndexed { index, backup ->
            val currentPath = mDirPath + backup.name
            val file = File(currentPath)
            val name = file.name

            val storedBackup = findBackupByName(name)
            storedBackup?.let {
                val source = File(currentPath)
                val destination = File(storedBackup.path)
                moveFile(source, destination)

                if (source.delete()) {
                    destination.setLastModified(storedBackup.lastModified)
                    context.notifyMediaScanFile(storedBackup.path)
                    // With three files, onDone runs only when the file at index 2 is restored.
                    // onError can run once for each file that fails.
                    if (index == files.size - 1) {
                        onDone.invoke()
                    }
                    mData.remove(storedBackup)
                    // The index is saved after each success, so earlier restores stay recorded if
                    // a later one fails.
                    saveJson(mData)
                } else {
                    onError.invoke()
                }
            }
        }
    }

    fun Context.notifyMediaScanFile(path: String) {
        // No MIME types and no completion callback are passed, so the scan runs without notice
        // back to this class.
        MediaScannerConnection.scanFile(this, arrayOf(File(path).toString()), null, null)
    }

    fun hideFile(currentPath: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        createFolderIfNotExist()
        val mData = ArrayList(readJsonFile())
        val file = File(currentPath)
        // The hidden name comes from the whole path, so files of the same name in different
        // folders are kept apart.
        val md5Hash = AESUtils.getMd5Hash(file.absolutePath)
        // The time is read before the move so unHideFile can restore it later.
        val lastModified = file.lastModified()
        val path = file.absolutePath
        // The record is added before the move but saved only if the original is deleted. This
        // Backup takes three arguments, so its type is whatever Backup defaults to.
        mData.add(Backup(md5Hash, lastModified, path))

        val source = File(currentPath)
        val destination = File(mDirPath, md5Hash)
        moveFile(source, destination)
        if (source.delete()) {
            context.notifyMediaScanFile(currentPath)
            onDone.invoke()
            saveJson(mData)
        } else {
            onError.invoke()
        }
    }

    fun hideFiles(files: List<File>, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        createFolderIfNotExist()
        val mData = ArrayList(readJsonFile())

        files.forEachIndexed { index, file ->
            val md5Hash = AESUtils.getMd5Hash(file.absolutePath)
            // 1 for images, 2 for everything else
            val type = if (file.mimeType().startsWith("image")) Constants.IMAGE else Constants.VIDEO
            val lastModified = file.lastModified()
            val path = file.absolutePath
            mData.add(Backup(md5Hash, lastModified, path, type))

            val source = File(file.path)
            val destination = File(mDirPath, md5Hash)
            moveFile(source, destination)
            // The index is saved with the last file, whether or not its original could be deleted.
            if (index == files.size - 1) saveJson(mData)
            if (source.delete()) {
                context.notifyMediaScanFile(file.path)
                // With three files, onDone runs only when the original at index 2 is deleted.
                // onError can run once for each failed file.
                if (index == files.size - 1) {
                    onDone.invoke()
                }
            } else {
                onError.invoke()
            }
        }
    }

    fun findBackupByName(name: String): Backup? = BaseWorker.findBackupByName(name)

    fun getAllFileByType(type: Int = Constants.IMAGE, isTrash: Boolean = false): List<Backup> {
        val mListFile = mutableListOf<Backup>()
        val data = readJsonFile()
        val mData = ArrayList(data)
        try {
            val directory = File(mDirPath)
            if (directory.exists()) {
                // A missing folder or an unreadable listing gives an empty list.
                val files = directory.listFiles() ?: return mListFile
                for (item in files) {
                    if (item != null && item.isFile) {
                        // Files named "dm" in the hidden folder are never listed.
                        if (item.name != "dm") {
                            val backup = if (isTrash) {
                                // In trash mode the type argument is ignored, and any record
                                // marked isDelete matches.
                                mData.find { it.name == item.name && it.isDelete }
                            } else {
                                mData.find { it.name == item.name && it.type == type && !it.isDelete }
                            }
                            if (backup != null) {
                                // The returned Backup takes its name, time and path from the
                                // hidden file on disk, not the original location. Only type comes
                                // from the record.
                                mListFile.add(
                                    Backup(
                                        item.name,
                                        item.lastModified(),
                                        item.path,
                                        backup.type
                                    )
                                )
                            }
                            Log.d("22222222222222", "lastModified:  " + item.name)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is printed, and the files collected so far are still returned.
            e.printStackTrace()
        }
        return mListFile
    }
}

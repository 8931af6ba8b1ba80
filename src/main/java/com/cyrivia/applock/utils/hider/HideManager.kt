package com.cyrivia.applock.utils.hider

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrivia.applock.extension.mimeType
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.channels.FileChannel

class HideManager(private val context: Context) {
    private val mDirPath: String =
        Environment.getExternalStorageDirectory().toString() + "/.applock/.private/"

    fun getOriginalPath(name: String): String {
        return mDirPath + name
    }

    fun unHideFile(currentPath: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        val file = File(currentPath)
        val name = file.name
        val backup = findBackupByName(name)
        backup?.let {
            val source = File(currentPath)
            val destination = File(backup.path)
            moveFile(source, destination)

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
        val mData = ArrayList(readJsonFile())
        mData.remove(file)
        saveJson(mData)
    }

    fun updateFile(backup: Backup) {
        val mData = ArrayList(readJsonFile())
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

            val backup1 = findBackupByName(name)
            backup1?.let {
                val source = File(currentPath)
                val destination = File(backup1.path)
                moveFile(source, destination)

                if (source.delete()) {
                    destination.setLastModified(backup1.lastModified)
                    context.notifyMediaScanFile(backup1.path)
                    if (index == files.size - 1) {
                        onDone.invoke()
                    }
                    mData.remove(backup1)
                    saveJson(mData)
                } else {
                    onError.invoke()
                }
            }
        }
    }

    fun Context.notifyMediaScanFile(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(File(path).toString()), null, null)
    }

    fun hideFile(currentPath: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        createFolderIfNotExist()
        val mData = ArrayList(readJsonFile())
        val file = File(currentPath)
        val name = file.name
        val md5Hash = AESUtils.getMd5Hash(name)
        val lastModified = file.lastModified()
        val path = file.absolutePath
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
            val name = file.name
            val md5Hash = AESUtils.getMd5Hash(name)
            // 1 for images, 2 for everything else
            val type = if (mimeType(file).startsWith("image")) 1 else 2
            val lastModified = file.lastModified()
            val path = file.absolutePath
            mData.add(Backup(md5Hash, lastModified, path, type))

            val source = File(file.path)
            val destination = File(mDirPath, md5Hash)
            moveFile(source, destination)
            if (source.delete()) {
                context.notifyMediaScanFile(file.path)
                if (index == files.size - 1) {
                    saveJson(mData)
                    onDone.invoke()
                }
            } else {
                onError.invoke()
            }
        }
    }

    private fun moveFile(current: File, destination: File) {
        try {
            if (current.exists()) {
                val src: FileChannel = FileInputStream(current).channel
                val dst: FileChannel = FileOutputStream(destination).channel
                dst.transferFrom(src, 0, src.size())
                src.close()
                dst.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("222222222", e.message.toString())
        }
    }

    // The index of hidden files is kept encrypted in the "dm" file
    private fun readJsonFile(): List<Backup> {
        val file = File(mDirPath, "dm")
        if (file.exists()) {
            try {
                val fileReader = FileReader(file)
                val reader = BufferedReader(fileReader)
                val stringBuilder = StringBuilder()
                var line: String? = reader.readLine()
                while (line != null) {
                    stringBuilder.append(line).append("\n")
                    line = reader.readLine()
                }
                reader.close()
                val response = stringBuilder.toString().trim()
                val decryptedResponse = AESUtils.decrypt(response)
                val listType = object : TypeToken<List<Backup>>() {}.type
                return Gson().fromJson<List<Backup>>(decryptedResponse, listType)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
        return arrayListOf()
    }

    fun findBackupByName(name: String): Backup? {
        val data = readJsonFile()
        val mData = ArrayList(data)
        mData.forEach {
            if (it.name == name) {
                return it
            }
        }
        return null
    }

    private fun saveJson(backups: List<Backup>) {
        val jsonObject = Gson().toJsonTree(backups).toString()
        val encryptedText = AESUtils.encrypt(jsonObject)
        Log.d("1111111111111111", "encryptedText: $encryptedText")
        try {
            val dir = File(mDirPath)
            val file = File(dir, "dm")
            val fileWriter = FileWriter(file)
            fileWriter.write(encryptedText)
            fileWriter.close()
        } catch (e: IOException) {
            throw java.lang.RuntimeException(e)
        }
    }

    private fun createFolderIfNotExist() {
        try {
            val dir = File(mDirPath)
            if (!dir.exists()) {
                dir.mkdirs()
                Log.d("1111111111111111", "createFolderIfNotExist")
            }
        } catch (e: java.lang.Exception) {
            Log.d("1111111111111111", e.message.toString())
        }
    }

    fun getAllFileByType(type: Int = 1, isTrash: Boolean = false): List<Backup> {
        val mListFile = mutableListOf<Backup>()
        val data = readJsonFile()
        val mData = ArrayList(data)
        try {
            val directory = File(mDirPath)
            if (directory.exists()) {
                val files = directory.listFiles() ?: return mListFile
                for (item in files) {
                    if (item != null && item.isFile) {
                        if (item.name != "dm") {
                            val backup = if (isTrash) {
                                mData.find { it.name == item.name && it.isDelete }
                            } else {
                                mData.find { it.name == item.name && it.type == type }
                            }
                            if (backup != null) {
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
            e.printStackTrace()
        }
        return mListFile
    }
}

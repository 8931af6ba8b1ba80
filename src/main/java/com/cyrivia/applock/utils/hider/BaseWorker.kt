/*
 * Base class for WorkManager coroutine workers that hide and unhide files; the companion holds the
 * vault storage helpers. Hidden files live in a dot folder on external storage and are listed in
 * one index file, "dm". That file holds a JSON list of Backup entries encrypted with AESUtils.
 * Callers create the folder, read the index, change the list and write the whole list back with
 * saveJson.
 */
package com.cyrivia.applock.utils.hider

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * Base of the hide/unhide workers. The vault helpers live in the companion so HideManager shares
 * the same copy.
 */
abstract class BaseWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        /**
         * Recomputed on each read. The trailing slash keeps paths built from it inside the folder.
         */
        val mDirPath: String
            get() = Environment.getExternalStorageDirectory().toString() + "/.applock/.private/"

        /**
         * Copies bytes to destination and leaves current in place. A missing source does nothing,
         * and errors are only logged, so the caller gets no failure signal.
         */
        fun moveFile(current: File, destination: File) {
            try {
                if (current.exists()) {
                    val src: FileChannel = FileInputStream(current).channel
                    val dst: FileChannel = FileOutputStream(destination).channel
                    // FileOutputStream truncates destination on open, so any earlier content is
                    // overwritten.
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
        fun readJsonFile(): List<Backup> {
            // A missing index is not an error: the method falls through to an empty list.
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
                    // Lines are re-joined and trimmed, so a trailing newline in the file does not
                    // reach Base64 decoding.
                    val response = stringBuilder.toString().trim()
                    // Decryption and JSON errors are not IOExceptions, so they propagate
                    // unwrapped.
                    val decryptedResponse = AESUtils.decrypt(response)
                    val listType = object : TypeToken<List<Backup>>() {}.type
                    return Gson().fromJson<List<Backup>>(decryptedResponse, listType)
                } catch (e: IOException) {
                    // IO errors become an unchecked RuntimeException, which propagates to the
                    // caller.
                    throw RuntimeException(e)
                }
            }
            return arrayListOf()
        }

        fun findBackupByName(name: String): Backup? {
            val data = readJsonFile()
            // Returns the first entry whose name matches, or null if there is none or the index is
            // missing. Each call re-reads and decrypts the whole file.
            val mData = ArrayList(data)
            mData.forEach {
                if (it.name == name) {
                    return it
                }
            }
            return null
        }

        /**
         * Replaces the whole index, so callers must pass the complete list and not just the
         * changed entries.
         */
        fun saveJson(backups: List<Backup>) {
            val jsonObject = Gson().toJsonTree(backups).toString()
            val encryptedText = AESUtils.encrypt(jsonObject)
            Log.d("1111111111111111", "encryptedText: $encryptedText")
            try {
                val dir = File(mDirPath)
                // The folder must already exist. Otherwise FileWriter throws
                // FileNotFoundException, an IOException that is rethrown as RuntimeException;
                // createFolderIfNotExist runs first for this reason.
                val file = File(dir, "dm")
                val fileWriter = FileWriter(file)
                fileWriter.write(encryptedText)
                fileWriter.close()
            } catch (e: IOException) {
                throw java.lang.RuntimeException(e)
            }
        }

        fun createFolderIfNotExist() {
            try {
                val dir = File(mDirPath)
                if (!dir.exists()) {
                    // mkdirs creates both missing levels at once. Its result is not checked.
                    dir.mkdirs()
                    Log.d("1111111111111111", "createFolderIfNotExist")
                }
            } catch (e: java.lang.Exception) {
                Log.d("1111111111111111", e.message.toString())
            }
        }
    }
}

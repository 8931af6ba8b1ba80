/*
 * Wraps one private SharedPreferences file with typed getters and setters. Theme objects and Theme
 * lists are stored as Gson JSON strings, and string lists as one joined string. Most setters reuse
 * the single editor made in the constructor and apply it at once, while the flag properties open a
 * fresh editor for each write; both paths write asynchronously through apply. Getters fall back to
 * false, zero or an empty value when a key is absent, and the two theme readers return null
 * instead.
 */
package com.cyrivia.applock.database

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.Theme

class SharePref {
    private var mSharedPreferences: SharedPreferences
    private var mEditor: SharedPreferences.Editor
    var context: Context

    constructor(context: Context) {
        this.context = context
        // The file name comes from the app_name string, so if that string changes or differs by
        // locale the class opens a different file and earlier values are not found.
        mSharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
        // Kept for the object's lifetime; every put on it is followed by apply, so no change stays
        // pending between calls.
        mEditor = mSharedPreferences.edit()
    }


    fun setValueInt(key: String, value: Int) {
        mEditor.putInt(key, value)
        mEditor.apply()
    }

    fun setValueString(key: String, value: String) {
        mEditor.putString(key, value)
        mEditor.apply()
    }

    fun getValueString(key: String): String {
        // A missing key gives the default, so callers get an empty string, not null.
        return mSharedPreferences.getString(key, "").toString()
    }

    fun getValueInt(key: String): Int {
        return mSharedPreferences.getInt(key, 0)
    }

    fun getValueInt(key: String, defaultInt: Int): Int {
        return mSharedPreferences.getInt(key, defaultInt)
    }

    fun setCurrentTheme(key: String, theme: Theme) {
        val gson = Gson()
        val jsonText = gson.toJson(theme)
        mEditor.putString(key, jsonText)
        mEditor.apply()
    }

    fun getCurrentTheme(key: String): Theme? {
        val gson = Gson()
        val jsonText = mSharedPreferences.getString(key, "").toString()
        // A missing key reads as the empty default and returns null without calling Gson.
        return if (jsonText == "") {
            null
        } else {
            gson.fromJson(jsonText, Theme::class.java)
        }
    }

    fun saveArrayList(key: String?, list: ArrayList<Theme>?) {
        val gson = Gson()
        val json = gson.toJson(list)

        mEditor.putString(key, json)
        mEditor.apply()
    }

    fun getArrayList(key: String): ArrayList<Theme>? {
        val gson = Gson()
        val json = mSharedPreferences.getString(key, null)
        // Returns null only when the key was never written.
        json ?: return null
        // The TypeToken keeps the generic element type, so Gson builds Theme objects instead of
        // untyped maps.
        val type = object : TypeToken<ArrayList<Theme>>() {}.type
        return gson.fromJson(json, type)
    }

    fun setValueBoolean(key: String, data: Boolean) {
        mEditor.putBoolean(key, data)
        mEditor.apply()
    }

    fun getValueBoolean(key: String): Boolean {
        return mSharedPreferences.getBoolean(key, false)
    }

    fun getValueBoolean(key: String, defaultBoolean: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defaultBoolean)
    }

    fun setValueLong(key: String, data: Long) {
        mEditor.putLong(key, data)
        mEditor.apply()
    }

    fun getValueLong(key: String): Long {
        return mSharedPreferences.getLong(key, 0)
    }

    fun putListString(key: String?, stringList: ArrayList<String?>) {
        val myStringList = stringList.toTypedArray<String?>()
        // Items are joined with the fixed separator that getListString splits on; for example,
        // ["a", "b"] comes back as [a, b], but an item that contains the separator comes back as
        // several items.
        mEditor
            .putString(key, TextUtils.join("‚‗‚", myStringList))
            .apply()
    }

    fun getListString(key: String?): ArrayList<String> {
        // For an absent key, the empty default splits into an empty list.
        return ArrayList<String>(listOf(*TextUtils.split(mSharedPreferences.getString(key, ""), "‚‗‚")))
    }




    var isGoToIntro: Boolean
        get() {
            return mSharedPreferences.getBoolean("GO_TO_INTRO", false)
        }
        set(value) {
            // Writes through a fresh editor, not mEditor; apply keeps the write asynchronous.
            mSharedPreferences.edit().putBoolean("GO_TO_INTRO", value).apply()
        }

    fun isGoToAppLockGuide(): Boolean {
        return mSharedPreferences.getBoolean("APP_LOCK_GUIDE", false)
    }

    fun setGoToAppLockGuide(visited: Boolean) {
        mSharedPreferences.edit().putBoolean("APP_LOCK_GUIDE", visited).apply()
    }

    fun isGoToVaultActivity(): Boolean {
        return mSharedPreferences.getBoolean("GOTO_VAULT", false)
    }

    fun setGoToVaultActivity(visited: Boolean) {
        mSharedPreferences.edit().putBoolean("GOTO_VAULT", visited).apply()
    }

    var openedRating: Boolean
        get() {
            return mSharedPreferences.getBoolean("OPEN_RATING", false)
        }
        set(value) {
            val	edit: SharedPreferences.Editor = mSharedPreferences.edit()
            edit.putBoolean("OPEN_RATING", value)
            edit.apply()
        }

    var timesOpenApp: Int
        get() {
            // Defaults to 0, so the first read on a fresh install gives 0 until a value is
            // written.
            return mSharedPreferences.getInt("OPEN_APP", 0)
        }
        set(value) {
            val	edit: SharedPreferences.Editor = mSharedPreferences.edit()
            edit.putInt("OPEN_APP", value)
            edit.apply()
        }
}

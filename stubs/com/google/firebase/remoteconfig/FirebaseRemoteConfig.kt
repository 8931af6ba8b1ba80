// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here; its
// server is absent). Defaults come from the app's XML resource; fetchAndActivate activates the
// values of the Java properties file named by the system property remoteconfig.file, when a run
// sets it, and otherwise keeps the defaults.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val activated = HashMap<String, String>()

    /**
     * The settings are ignored, so no fetch interval applies and each fetchAndActivate call
     * rereads the file.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * Reads a defaultsMap resource: entry elements, each with a key and an optional value.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = applicationContext().resources.getXml(resourceId)
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> defaults[key] = parser.nextText()
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = Tasks.call {
        val path = System.getProperty("remoteconfig.file") ?: return@call false
        val settings = Properties()
        File(path).reader().use { settings.load(it) }
        // The fetched config replaces the activated one, as on the server.
        activated.clear()
        settings.stringPropertyNames().forEach { activated[it] = settings.getProperty(it) }
        true
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue { activated[key] ?: defaults[key] ?: "" }

    fun getString(key: String) = getValue(key).asString()

    /**
     * Only "true", in any case, gives true here; real Remote Config also accepts 1, t, yes, y and
     * on.
     */
    fun getBoolean(key: String) = getValue(key).asString().toBoolean()

    fun getLong(key: String) = getValue(key).asString().toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance

        private fun applicationContext() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
    }
}

fun interface FirebaseRemoteConfigValue {
    fun asString(): String
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 43200L

        fun setMinimumFetchIntervalInSeconds(duration: Long) = apply { minimumFetchIntervalInSeconds = duration }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

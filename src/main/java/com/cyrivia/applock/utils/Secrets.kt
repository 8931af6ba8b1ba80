/*
 * Exposes getApiKey, implemented in native-lib, loaded on first object access.
 */
package com.cyrivia.applock.utils

object Secrets {
    init {
        System.loadLibrary("native-lib")
    }

    external fun getApiKey(): String
}

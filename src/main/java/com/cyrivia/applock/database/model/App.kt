/*
 * Room row for one app, keyed by packageName; isRecommendApp is false when omitted.
 */
package com.cyrivia.applock.database.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "App")
data class App(
    val name: String,
    @PrimaryKey
    val packageName: String,
    var isLocked: Boolean,
    var isLocking: Boolean,
    var isSystem: Boolean,
    var isRecommendApp: Boolean = false
)

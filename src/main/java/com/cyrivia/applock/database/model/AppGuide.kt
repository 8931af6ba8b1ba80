/*
 * Groups apps under a type name in a mutable list that starts empty.
 */
package com.cyrivia.applock.database.model

data class AppGuide(
    val typeName: String,
    var list: MutableList<App> = mutableListOf()
)

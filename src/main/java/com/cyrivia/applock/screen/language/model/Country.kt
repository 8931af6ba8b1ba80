/*
 * Bundles an integer icon, a display name and a locale string, all mutable.
 */
package com.cyrivia.applock.screen.language.model

data class Country(
    var icon: Int,
    var name: String,
    var locale: String
)

/*
 * Describes one language option as an icon resource, display name and locale.
 */
package com.security.applock.screen.language.model

data class Country (
        var icon: Int,
        var name:String,
        var locale:String)

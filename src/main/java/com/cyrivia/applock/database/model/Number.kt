/*
 * Pairs a number string with a selected flag that can change.
 */
package com.cyrivia.applock.database.model

data class Number(
    var number: String,
    var isSelected: Boolean
)

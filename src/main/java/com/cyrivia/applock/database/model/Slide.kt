/*
 * Holds an image Int with title and content strings; it is not a data class, so equality is by
 * reference.
 */
package com.cyrivia.applock.database.model

class Slide(
    var image: Int,
    var title: String,
    var content: String,
)

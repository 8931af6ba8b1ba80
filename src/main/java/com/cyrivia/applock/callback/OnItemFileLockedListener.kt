/*
 * Callback reporting a clicked position, or a position to preview.
 */
package com.cyrivia.applock.callback

interface OnItemFileLockedListener {

    fun onItemClick(position: Int)

    fun onPreview(position: Int)

}

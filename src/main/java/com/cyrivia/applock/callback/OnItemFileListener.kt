/*
 * Callback reporting a selected list of files, or a position to preview.
 */
package com.cyrivia.applock.callback

import java.io.File

interface OnItemFileListener {

    fun onItemClick(images: List<File>)
    fun onShowPreview(position: Int)

}

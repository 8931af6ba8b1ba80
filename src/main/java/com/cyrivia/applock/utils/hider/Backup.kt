package com.cyrivia.applock.utils.hider

import com.cyrivia.applock.utils.Constants

/**
 * One hidden file in the vault index: name is the MD5 name it is stored under, path and
 * lastModified are what unhiding puts back. type is 1 for images, 2 for other media.
 */
data class Backup(val name: String, val lastModified: Long, val path: String, val type: Int = Constants.IMAGE) {
    /**
     * This is declared outside the constructor, so equals, hashCode and copy ignore it, but Gson
     * still writes it to the index.
     */
    var isDelete: Boolean = false
}

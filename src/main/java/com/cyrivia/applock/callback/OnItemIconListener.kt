/*
 * Callback receiving a clicked icon's id, app name and list position.
 */
package com.cyrivia.applock.callback

interface OnItemIconListener {

    fun onItemIconClick(iconId: Int, appName: String, position: Int)

}

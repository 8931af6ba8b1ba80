/*
 * Callback receiving the list position of a clicked number item.
 */
package com.cyrivia.applock.callback

interface OnItemNumberListener {

    fun onItemNumberClick(position: Int)

}

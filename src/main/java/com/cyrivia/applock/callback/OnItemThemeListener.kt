/*
 * Callback receiving a clicked Theme together with its list position.
 */
package com.cyrivia.applock.callback

import com.cyrivia.applock.database.model.Theme

interface OnItemThemeListener {

    fun onItemClick(theme: Theme, position: Int)

}

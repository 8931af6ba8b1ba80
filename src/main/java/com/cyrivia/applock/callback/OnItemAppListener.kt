/*
 * Callback receiving a clicked App together with its list position.
 */
package com.cyrivia.applock.callback

import com.cyrivia.applock.database.model.App

interface OnItemAppListener {

    fun onItemClick(app: App, position: Int)

}

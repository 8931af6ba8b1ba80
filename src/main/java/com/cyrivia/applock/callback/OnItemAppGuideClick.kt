/*
 * Callback receiving a clicked position and its AppGuide item.
 */
package com.cyrivia.applock.callback

import com.cyrivia.applock.database.model.AppGuide

interface OnItemAppGuideClick {

    fun onItemClick(position: Int, appGuide: AppGuide)

}

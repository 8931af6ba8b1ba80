/*
 * Click listener that runs its block at most once per second and drops any click that arrives
 * sooner.
 */
package com.cyrivia.applock.extension

import android.os.SystemClock
import android.view.View

class OnSingleClickListener(private val block: () -> Unit) : View.OnClickListener {

    companion object {
        /**
         * This lives in the companion, so one timer is shared by every instance: a click on one
         * view also blocks clicks on other views for a second.
         */
        private var lastClickTime: Long = 0L
    }

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) return
        lastClickTime = SystemClock.elapsedRealtime()
        block()
    }
}

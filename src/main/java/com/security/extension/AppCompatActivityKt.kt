/*
 * Shows short toasts from any AppCompatActivity, using the activity as the Toast context.
 */
package com.security.extension

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 *Activity扩展函数
 */

//短吐司
fun AppCompatActivity.showNotice(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        .show()
}

/**
 * Here msg is a string resource id, not a number to display.
 */
fun AppCompatActivity.showNotice(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        .show()
}

/*
 * Toast helpers for activities, taking either text or a string resource id.
 */
package com.security.applock.extension

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showNotice(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun AppCompatActivity.showNotice(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

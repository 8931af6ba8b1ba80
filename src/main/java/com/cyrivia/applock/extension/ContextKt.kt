/*
 * Context helpers. One builds a Dialog from a layout id that fills the screen width, wraps its
 * content height and has a transparent window background. The other returns the context's
 * mSharePre.
 */
@file:JvmName("ContextKt")

package com.cyrivia.applock.extension

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager

fun Context.onCreateDialog(
    layoutId: Int,
    isCanceledOnTouchOutside: Boolean = true
): Dialog {
    val dialog = Dialog(this)
    dialog.setContentView(layoutId)
    dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
    dialog.window!!.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    // Replacing the default window background leaves only the layout's own drawing visible.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    return dialog
}

fun getMSharePre(context: Context) = context.mSharePre

/*
 * Shows a blocking no-network notice. The layout is set in onCreate, and onStart makes the dialog
 * impossible to cancel by back press or outside touch, so only code that calls dismiss can close
 * it.
 */
package com.cyrivia.applock.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager

import com.cyrivia.applock.R

class NoInternetDialog(context: Context) : Dialog(context) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog_no_network)
        initView()
        handleEvents()
    }

    private fun initView() {
    }

    private fun handleEvents() {
    }

    override fun show() {
        if (isShowing) return
        super.show()
    }

    override fun onStart() {
        super.onStart()
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // A transparent window background with full width and wrapped height leaves the layout to
        // draw the dialog's shape.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}

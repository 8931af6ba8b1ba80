package com.cyrivia.applock

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.utils.Settings

/** Shortcuts for the theme, settings, icon and recovery tests. */
object SettingsKit {
    /** As after onboarding: a language chosen and the PIN [pin] set. */
    fun presetPin(host: AppHost, pin: String = "1234") {
        // With a language marked as chosen, the splash goes on to the lock instead of the language
        // screen.
        host.app.getSharedPreferences("AppLock", Context.MODE_PRIVATE).edit().putBoolean("IS_SET_LANG", true).commit()
        Settings.lockType = "PIN_CODE"
        Settings.password = pin
        // Process-wide ad state an earlier test may have left.
        com.cyrivia.ads.AdsManager.isUserOutApp = false
        com.cyrivia.ads.AdsManager.lastTimeShowAds = 0
    }

    /** Starts the app with the language and a PIN already chosen, unlocks it and returns Home. */
    fun unlockedHome(host: AppHost, pin: String = "1234"): Activity {
        presetPin(host, pin)
        host.start()
        host.typePin(R.id.rvNumber, pin)
        return host.waitForUser()
    }

    /** Billing state is static: no purchase of an earlier test counts. */
    fun unpaid() {
        // The list is private, so it is reached by reflection and cleared in place; the object
        // stays the same.
        val field = BillingHelper::class.java.getDeclaredField("activePurchases").apply { isAccessible = true }
        (field.get(BillingHelper) as MutableList<*>).clear()
    }


    fun tapRow(host: AppHost, rv: RecyclerView, position: Int): Activity? {
        // Called first so the view holder at [position] exists; otherwise the lookup below returns
        // null.
        AppHost.rows(rv)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return host.settle()
    }

    /** The digits the keypad shows, in its order. */
    fun keys(keypad: RecyclerView): String =
        AppHost.rows(keypad).mapNotNull { it.findViewById<TextView>(R.id.tvNumber)?.takeIf { t -> t.isShown }?.text }
            .joinToString("")

    /** Types [pin] on a keypad by the digits it shows, wherever they are. */
    fun typeShown(host: AppHost, keypad: Int, pin: String) {
        val rv = host.current.findViewById<RecyclerView>(keypad)
        for (digit in pin) {
            // Matched by shown text, so this works on a shuffled keypad. first() throws if a digit
            // is not shown.
            AppHost.rows(rv).first { it.findViewById<TextView>(R.id.tvNumber)?.run { isShown && text == "$digit" } == true }
                .findViewById<View>(R.id.bgItemNumber).performClick()
            // Each key press settles before the next one, as separate taps would.
            host.settle(100)
        }
        host.settle()
    }

    /** Draws through [cells] (0-8, row by row) on the pattern view; [lift] false keeps the finger down. */
    /** Taps [id] in the dialog on top. */
    fun tapInDialog(host: AppHost, id: Int): Activity? {
        val dialog = checkNotNull(AppHost.shownDialog()) { "no dialog shown" }
        dialog.findViewById<View>(id).performClick()
        return host.settle()
    }

    /** The colour at the middle of [drawable] as drawn (native graphics). */
    fun colour(drawable: Drawable?): Int {
        checkNotNull(drawable) { "nothing drawn" }
        // An 8x8 bitmap, so pixel (4, 4) is the centre.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, 8, 8)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(4, 4)
    }

    /**
     * isShown needs the view and all its parents visible. Ids missing from [root] are dropped.
     */
    fun shownIds(root: View, vararg ids: Int) = ids.filter { root.findViewById<View>(it)?.isShown == true }
}

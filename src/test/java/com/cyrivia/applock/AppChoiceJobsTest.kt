/*
 * Robolectric tests that drive the app through AppHost the way a user would: entering a PIN,
 * tapping list rows, searching and confirming dialogs, then checking which package names
 * SetupKit.locked reports. Each test builds its own AppHost, optionally with remote-config values
 * that AppHost writes to a properties file, and uses SetupKit calls to set up the state it starts
 * from. Screens are followed by the class of the top activity after settle or waitForUser.
 * RemoteConfig fields keep fetched values within the process, so the @After method puts back the
 * two that these tests change.
 */
package com.cyrivia.applock

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.screen.applock.AppLockActivity
import com.cyrivia.applock.screen.applock.AppLockGuideActivity
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockstate.StateActivity
import com.cyrivia.applock.screen.search.SearchActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.extension.getMSharePre
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Choosing locked apps, search, and the lock-success screen with its rating. */
@RunWith(RobolectricTestRunner::class)
class AppChoiceJobsTest {
    /**
     * Package names, compared against the sets that SetupKit.locked returns.
     */
    private val fb = "com.facebook.katana"
    private val wa = "com.whatsapp"
    private val sp = "com.spotify.music"
    private val pp = "com.paypal.android.p2pmobile"

    /** The remote-config values these tests fetch stay in the process: back to the defaults. */
    @After
    fun defaults() {
        // Without this reset, a cap of 3 or 1 fetched by one test would carry over into the next
        // test.
        RemoteConfig.numberOfAppLockInFirstSession = 2
        RemoteConfig.numberOfAppLockTimesToShowRating = 3
    }

    /**
     * The list inside the pager page at position: rvApp on most tabs, rvLockedApp on the concern
     * screen's locked tab.
     */
    private fun pageList(host: AppHost, position: Int, id: Int = R.id.rvApp) =
        SetupKit.page(host, position).requireView().findViewById<RecyclerView>(id)

    /**
     * The button text carries the number of picks, as in "Lock (2)".
     */
    private fun lockLabel(host: AppHost) = host.current.findViewById<TextView>(R.id.btnLock).text.toString()

    /**
     * settle runs the looper so the list can update for the new text before the test reads it.
     */
    private fun search(host: AppHost, text: String) {
        host.current.findViewById<EditText>(R.id.edtSearch).setText(text)
        host.settle()
    }

    /** Home after the lock screen, with the apps installed and every permission granted. */
    private fun home(host: AppHost) {
        SetupKit.presetPin(host)
        SetupKit.installAll(host)
        SetupKit.grantAll(host)
        host.start()
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun firstSessionPicksAppsAndOneFromSearchThenLocksThem() {
        // A cap of 3 lets two picks from the list plus one from search all count.
        val host = AppHost(mapOf("number_of_app_lock_in_first_session" to "3"))
        SetupKit.fresh(host)
        SetupKit.installAll(host)
        SetupKit.grantAll(host)
        host.start()
        host.click(R.id.btnSwitchType)
        // The PIN is entered twice after the type switch, and only then does the concern screen
        // come up.
        host.typePin(R.id.rvNumber, "1234")
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(ConcernAppActivity::class.java, host.waitForUser().javaClass)
        // The taps below rely on the first tab listing the installed apps in this order.
        assertEquals(listOf("Facebook", "PayPal", "Spotify", "WhatsApp", "Camera"), SetupKit.labels(pageList(host, 0)))
        SetupKit.tap(host, pageList(host, 0), "Facebook")
        SetupKit.tap(host, pageList(host, 0), "Spotify")
        assertEquals("Lock (2)", lockLabel(host))

        host.click(R.id.layoutSearch)
        assertEquals(SearchActivity::class.java, host.current.javaClass)
        // Upper-case "WHAT" still finds the row, so the search ignores case.
        search(host, "WHAT")
        val results = host.current.findViewById<RecyclerView>(R.id.rvLockedApp)
        assertEquals(listOf("WhatsApp"), SetupKit.labels(results))
        SetupKit.tap(host, results, "WhatsApp")
        // Picking a search result returns to the concern screen with the pick added to the count.
        assertEquals(ConcernAppActivity::class.java, host.current.javaClass)
        assertEquals("Lock (3)", lockLabel(host))
        // Picks are held on the screen only; nothing is locked until btnLock is tapped.
        assertEquals(emptySet<String>(), SetupKit.locked(host))

        host.click(R.id.btnLock)
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
        assertEquals(setOf(fb, sp, wa), SetupKit.locked(host))
        // The home counter text starts with the number of locked apps.
        assertTrue(host.current.findViewById<TextView>(R.id.tvNumberAppLock).text.startsWith("3 "))
    }

    @Test
    fun firstSessionCapFromRemoteConfigRefusesMorePicksAndSearch() {
        // With a cap of 1, both the second pick and opening search are refused with the only-lock
        // toast.
        val host = AppHost(mapOf("number_of_app_lock_in_first_session" to "1"))
        SetupKit.presetPin(host)
        SetupKit.installAll(host)
        host.start()
        host.open(Intent(host.app, ConcernAppActivity::class.java))
        host.settle()
        // Turning the phone recreates the screen; it goes on with the restored list.
        host.stack.last().recreate()
        host.settle()
        // The expected toast is the format string filled in with the cap, 1.
        val notice = host.app.getString(R.string.txt_only_lock, 1)
        SetupKit.tap(host, pageList(host, 0), "Facebook")
        // Resetting before each action makes sure the toast being checked came from that action.
        ShadowToast.reset()
        SetupKit.tap(host, pageList(host, 0), "Spotify")
        assertEquals(notice, ShadowToast.getTextOfLatestToast())
        assertEquals("Lock (1)", lockLabel(host))
        ShadowToast.reset()
        host.click(R.id.layoutSearch)
        // Search does not open; the concern screen stays on top.
        assertEquals(ConcernAppActivity::class.java, host.current.javaClass)
        assertEquals(notice, ShadowToast.getTextOfLatestToast())
        host.click(R.id.btnLock)
        assertEquals(setOf(fb), SetupKit.locked(host))
    }

    @Test
    fun lockedTabOfTheConcernScreenUnlocksAfterConfirming() {
        val host = AppHost()
        SetupKit.fresh(host)
        // Two locked rows and one unlocked row go straight into the database.
        SetupKit.dao(host).insertAll(listOf(App("Facebook", fb, true, false, false), App("WhatsApp", wa, true, false, false),
            App("Spotify", sp, false, false, false)))
        host.open(Intent(host.app, ConcernAppActivity::class.java))
        host.settle()
        SetupKit.selectTab(host, 1)
        // The locked tab lists only the rows stored as locked.
        assertEquals(listOf("Facebook", "WhatsApp"), SetupKit.labels(pageList(host, 1, R.id.rvLockedApp)))
        SetupKit.tap(host, pageList(host, 1, R.id.rvLockedApp), "Facebook")
        // Unlocking asks first, and the dialog title quotes the app's label.
        val dialog = AppHost.shownDialog()!!
        assertTrue(dialog.findViewById<TextView>(R.id.tvTitle).text.contains("\"Facebook\""))
        dialog.findViewById<View>(R.id.btnUnlock).performClick()
        host.settle()
        // After confirming, the package is unlocked and its row leaves the locked list.
        assertEquals(setOf(wa), SetupKit.locked(host))
        assertEquals(listOf("WhatsApp"), SetupKit.labels(pageList(host, 1, R.id.rvLockedApp)))
    }

    @Test
    fun appListLocksByCategoryShowsSuccessAndAsksForRatingEverySecondLock() {
        // Rating every 2nd lock; the counter is reset so the count starts at 0 whatever earlier
        // tests left behind.
        val host = AppHost(mapOf("number_of_applock_times_to_show_rating" to "2"))
        Settings.numberOfAppLockTimes = 0
        home(host)
        host.click(R.id.btnAppLock)
        assertEquals(AppLockActivity::class.java, host.current.javaClass)
        assertEquals(5, SetupKit.labels(pageList(host, 0)).size)
        // Tab 3 is filtered by category and holds two of the five apps.
        SetupKit.selectTab(host, 3)
        assertEquals(listOf("Facebook", "WhatsApp"), SetupKit.labels(pageList(host, 3)))
        // Turning the phone recreates the screen; the restored tab keeps its category.
        host.stack.last().recreate()
        host.settle()
        assertEquals(listOf("Facebook", "WhatsApp"), SetupKit.labels(pageList(host, 3)))
        // Tapping an unlocked row locks it at once, with no dialog, and opens the success screen.
        SetupKit.tap(host, pageList(host, 3), "Facebook")
        assertEquals(StateActivity::class.java, host.current.javaClass)
        assertTrue(host.texts().any { it.contains("Facebook") })
        assertEquals(1, Settings.numberOfAppLockTimes)
        assertEquals(setOf(fb), SetupKit.locked(host))
        // Two backs: from the success screen to the app list, then home.
        host.back()
        host.back()
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        // After the first lock, any dialog on home has no rating button.
        assertNull("1st lock: no rating", AppHost.shownDialog()?.findViewById<View>(R.id.btnRating))

        host.click(R.id.btnAppLock)
        SetupKit.selectTab(host, 1)
        assertEquals(listOf("Camera"), SetupKit.labels(pageList(host, 1)))
        // The camera is the second lock; unlocking the first app afterwards leaves only the camera
        // locked.
        SetupKit.tap(host, pageList(host, 1), "Camera")
        assertEquals(StateActivity::class.java, host.current.javaClass)
        host.back()
        SetupKit.selectTab(host, 0)
        SetupKit.tap(host, pageList(host, 0), "Facebook")
        AppHost.shownDialog()!!.findViewById<View>(R.id.btnUnlock).performClick()
        host.settle()
        assertEquals(setOf("com.android.camera2"), SetupKit.locked(host))
        host.back()
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        // The second lock meets the every-2 rule, so home shows a dialog with a rating button.
        val rate = AppHost.shownDialog()!!.findViewById<View>(R.id.btnRating)
        assertNotNull("2nd lock: rating", rate)
        rate.performClick()
        host.settle()
        // The tap records openedRating and sends a view intent outside the app, which AppHost
        // keeps in external instead of opening.
        assertTrue(getMSharePre(host.app).openedRating)
        assertTrue(host.external.any { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun searchFromTheAppListLocksThenUnlocksAfterConfirming() {
        val host = AppHost()
        home(host)
        host.click(R.id.btnAppLock)
        host.click(R.id.layoutSearch)
        assertEquals(SearchActivity::class.java, host.current.javaClass)
        // The full list is kept so it can be compared once the query is emptied.
        val all = SetupKit.labels(host.current.findViewById(R.id.rvLockedApp))
        search(host, "pal")
        SetupKit.tap(host, host.current.findViewById(R.id.rvLockedApp), "PayPal")
        assertEquals(StateActivity::class.java, host.current.javaClass)
        assertEquals(setOf(pp), SetupKit.locked(host))
        host.back()
        // Back from the success screen returns to search, not to the app list.
        assertEquals(SearchActivity::class.java, host.current.javaClass)
        search(host, "zzz")
        // A query with no match shows the not-found view.
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.lnNotFound).visibility)
        search(host, "pal")
        SetupKit.tap(host, host.current.findViewById(R.id.rvLockedApp), "PayPal")
        AppHost.shownDialog()!!.findViewById<View>(R.id.btnUnlock).performClick()
        host.settle()
        assertEquals(emptySet<String>(), SetupKit.locked(host))
        // Only one row matches; after confirming, its state icon is the unlock drawable.
        val row = AppHost.rows(host.current.findViewById(R.id.rvLockedApp)).single()
        assertEquals(R.drawable.ic_unlock_new, shadowOf(row.findViewById<ImageView>(R.id.ivState).drawable).createdFromResId)
        // An empty query restores the full list in its first order.
        search(host, "")
        assertEquals(all, SetupKit.labels(host.current.findViewById(R.id.rvLockedApp)))
        // Tapping the unlocked row locks it again, and the success screen's explore button leads
        // to the theme screen.
        SetupKit.tap(host, host.current.findViewById(R.id.rvLockedApp), "PayPal")
        host.click(R.id.btnExplore)
        assertEquals(ThemeActivity::class.java, host.current.javaClass)
    }

    @Test
    fun lockGuideLocksAWholeGroupThenGoesHome() {
        val host = AppHost()
        SetupKit.fresh(host)
        SetupKit.dao(host).insertAll(listOf(App("Facebook", fb, false, false, false), App("WhatsApp", wa, false, false, false),
            App("Spotify", sp, false, false, false)))
        host.open(Intent(host.app, AppLockGuideActivity::class.java))
        host.settle()
        // An intro dialog may show; its OK is pressed only if it is there.
        AppHost.shownDialog()?.findViewById<View>(R.id.btnOk)?.performClick()
        assertTrue(SharePref(host.app).isGoToAppLockGuide())
        val groups = host.current.findViewById<RecyclerView>(R.id.rvAppLockGuide)
        // Group headers in the order the guide shows them.
        assertEquals(listOf("Hot", "System", "Social", "Payment", "Player", "Game"), SetupKit.labels(groups, R.id.tvTypeApp))
        // Finds the Social row by its label, not by a fixed position.
        val social = (0 until groups.childCount).map { groups.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTypeApp).text == "Social" }
        social.findViewById<View>(R.id.btnSelect).performClick()
        host.settle()
        // Two of the seeded apps fall in the Social group; this label puts spaces inside the
        // brackets.
        assertEquals("Lock ( 2 )", host.current.findViewById<TextView>(R.id.btnLockAppGuide).text.toString())
        host.click(R.id.btnLockAppGuide)
        // Locking from the guide goes straight home with both packages locked.
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        assertEquals(setOf(fb, wa), SetupKit.locked(host))
    }
}

/*
 * Exercises the Room-backed data layer and the Settings wrapper directly, without screens: the app
 * DAO's lock flags and orderings, the theme DAO's storage and lookups, and Settings values read
 * back through SharePref. The host field supplies the application context for the database
 * singletons.
 */
package com.cyrivia.applock

import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own AppHost.
     */
    private val host = AppHost()

    @Test
    fun lockingAnAppMovesItIntoTheLockedListAndUnlockingTakesItOut() {
        val dao = AppDatabase.getInstance(host.app).appDao()
        // Inserted out of alphabetical order and with mixed case so the ordering asserts mean
        // something; only m.app is marked recommended.
        dao.insertAll(listOf(App("Zeta", "z.app", false, false, false), App("alpha", "a.app", false, false, false),
            App("Mail", "m.app", false, false, false, isRecommendApp = true)))
        dao.update(dao.getAppByPackageName("z.app").apply { isLocked = true })
        dao.update(dao.getAppByPackageName("a.app").apply { isLocked = true })
        // Sets the separate isLocking flag; getLockedApp still returns the two locked apps as
        // z.app then a.app.
        dao.updateLockingApp("z.app", true)
        assertEquals(listOf("z.app", "a.app"), dao.getLockedApp().map { it.packageName })
        assertEquals(2, dao.getSizeAppLocked())
        // The search list puts recommended apps first, then locked ones, names without case.
        assertEquals(listOf("m.app", "a.app", "z.app"), dao.getAllSearchApp().map { it.packageName })
        dao.update(dao.getAppByPackageName("z.app").apply { isLocked = false })
        assertEquals(listOf("a.app"), dao.getLockedApp().map { it.packageName })
    }

    @Test
    fun themesAreStoredListedNewestFirstAndFoundById() {
        val dao = ThemeDatabase.getInstance(host.app).themeDao()
        dao.insert(Theme(7, "b7", "g7", "#000000", datetime = 1, isPremium = true))
        dao.insert(Theme(8, "b8", "g8", "#FFFFFF", datetime = 2, isPremium = false))
        assertTrue(dao.isExistTheme(7))
        assertFalse(dao.isExistTheme(9))
        // Newest first by datetime: theme 8 (datetime 2) comes before theme 7 (datetime 1).
        assertEquals(listOf(8, 7), dao.getAllThemes().map { it.id })
        // Looked up by id 7; urlBg holds "g7", the third constructor value, not the second.
        assertEquals("g7", dao.getCurrentTheme(7).urlBg)
    }

    @Test
    fun settingsAreReadBackWhereTheScreensReadThem() {
        // Settings writes through to SharePref under LOCK_TYPE, so a screen reading the preference
        // directly sees the same value.
        Settings.lockType = "PATTERN"
        assertTrue(Settings.isPatternLock)
        assertFalse(Settings.isPINLock)
        // ConfirmPasswordActivity reads the lock type from SharePref directly.
        assertEquals("PATTERN", SharePref(host.app).getValueString("LOCK_TYPE"))
        // The default relock type reads "After exit"; setRelockType(2) changes it to "After screen
        // off".
        assertEquals("After exit", Settings.getRelockTypeText())
        Settings.setRelockType(2)
        assertEquals("After screen off", Settings.getRelockTypeText())
        Settings.isIntruderSelfie = true
        Settings.maxWrongTimes = 5
        Settings.currentThemeId = 3
        assertTrue(Settings.isIntruderSelfie)
        assertEquals(5, Settings.maxWrongTimes)
        assertEquals(3, Settings.currentThemeId)
    }
}

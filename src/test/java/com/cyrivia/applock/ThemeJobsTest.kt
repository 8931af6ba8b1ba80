/*
 * Runs a local HttpServer on a free port that serves solid-colour PNGs and records each path
 * requested. The app's domain_path points at this server, and its remote theme list holds theme 7,
 * free, and theme 8, premium. The server starts and billing is cleared before each test; the
 * server stops after it. Each test unlocks Home and opens the theme screen, then downloads and
 * applies the free theme, claims the premium one through the reward dialog, or applies a bundled
 * theme. Downloads are checked as files under the external files directory, and the applied theme
 * through Settings and the lock screen's colours.
 */
package com.cyrivia.applock

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.screen.applystyle.ApplyStyleActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.screen.theme.fragment.FeaturedFragment
import com.cyrivia.applock.screen.theme.fragment.InstalledFragment
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.dialog.ClaimItDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO

/** Featured and installed themes, downloading one from the theme server, the lock screen showing it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeJobsTest {
    /**
     * Port 0 lets the system pick a free port, which is read back when the host is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The handler runs on server threads while the test reads on its own thread, so the list is
     * synchronized.
     */
    private val requested: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Each image is one flat colour. The downloaded bytes and the lock screen's background pixel
     * can then be compared with known values.
     */
    private val images = mapOf(
        "/theme7/banner.png" to png(0xFF00AA00.toInt()), "/theme7/bg.png" to png(0xFF336699.toInt()),
        "/theme8/banner.png" to png(0xFFAA0000.toInt()), "/theme8/bg.png" to png(0xFF996633.toInt()),
    )
    /**
     * Built in serve, because domain_path needs the server's port.
     */
    private lateinit var host: AppHost

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            requested += exchange.requestURI.path
            val body = images[exchange.requestURI.path]
            // A known path gets 200 and its bytes. An unknown path gets 404, and a length of -1
            // sends no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        SettingsKit.unpaid()
        // The remote themes: 7 free, 8 premium; their paths are relative to domain_path.
        val themes = listOf(7 to false, 8 to true).joinToString(",", "[", "]") { (id, premium) ->
            """{"id":$id,"urlBanner":"theme$id/banner.png","urlBg":"theme$id/bg.png","contentColor":"#FF${id}${id}00","isPremium":$premium}"""
        }
        // The theme list is built as JSON. Its contentColor template "#FF${id}${id}00" gives
        // "#FF7700" for theme 7 and "#FF8800" for theme 8.
        host = AppHost(mapOf("domain_path" to "http://127.0.0.1:${server.address.port}/", "themes_new" to themes))
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Writes a 90 by 160 PNG that is argb in every pixel.
     */
    private fun png(argb: Int): ByteArray {
        val image = BufferedImage(90, 160, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 90) for (y in 0 until 160) image.setRGB(x, y, argb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Expects exactly one fragment of type T on the current activity and returns its theme list.
     */
    private inline fun <reified T : Fragment> list(): RecyclerView =
        (host.current as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>().single()
            .requireView().findViewById(R.id.rvTheme)

    /**
     * Downloaded images are looked up under AppLock in the app's external files directory.
     */
    private fun downloaded(name: String) = File(host.app.getExternalFilesDir(null), "AppLock/$name")

    private fun openThemes() {
        host.click(R.id.btnTheme)
        assertEquals(ThemeActivity::class.java, host.waitForUser().javaClass)
    }

    @Test
    fun featuredThemeIsDownloadedFromTheThemeServerAppliedAndShownOnTheLockScreen() {
        SettingsKit.unlockedHome(host)
        openThemes()
        // Featured: the remote list, last entry first; only the premium one wears the crown.
        val featured = list<FeaturedFragment>()
        // The list shows the last entry first, so the rows are theme 8 then theme 7, and only row
        // 0 wears the crown.
        assertEquals(listOf(true, false), AppHost.rows(featured).map { it.findViewById<ImageView>(R.id.ivCrown).isShown })
        host.settle(1000)
        // After a second of settling, both banners have been requested from the server.
        assertTrue(requested.containsAll(listOf("/theme7/banner.png", "/theme8/banner.png")))
        // Installed: the five bundled themes seeded on first run.
        assertEquals(5, list<InstalledFragment>().adapter!!.itemCount)

        // Row 1 is theme 7, the free one.
        SettingsKit.tapRow(host, featured, 1)
        assertEquals(ApplyStyleActivity::class.java, host.current.javaClass)
        // The system refuses to start an activity whose intent reports file descriptors.
        assertFalse(host.current.intent.hasFileDescriptors())
        assertEquals(host.app.getString(R.string.txt_download_and_apply), host.current.findViewById<TextView>(R.id.tvApply).text)
        host.click(R.id.btnApply)
        // Done only when both images of theme 7 exist and match the served bytes exactly.
        val done = { listOf("banner", "bg").all { downloaded("${it}_theme_7.png").run { exists() && readBytes().contentEquals(images["/theme7/$it.png"]) } } }
        // Polls for up to 40 times 250 ms, 10 s, and stops settling once the files are in place.
        repeat(40) { if (!done()) host.settle(250) }
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        assertTrue(done())
        assertEquals(7, Settings.currentThemeId)

        // The installed list now holds it, ticked as the current theme.
        openThemes()
        val installed = AppHost.rows(list<InstalledFragment>())
        // The five bundled themes plus theme 7 make six rows. The tick shows only on index 5, the
        // new last row.
        assertEquals(6, installed.size)
        assertEquals(listOf(5), installed.indices.filter { installed[it].findViewById<ImageView>(R.id.ivItemSelected).isShown })

        // The lock screen is drawn in it: its background image and its content colour.
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        val lock = host.current
        // "#FF7700" is theme 7's content colour, built from its id.
        assertEquals(Color.parseColor("#FF7700"), lock.findViewById<TextView>(R.id.tvDescription).currentTextColor)
        // The background's middle pixel has the colour of theme7/bg.png.
        assertEquals(0xFF336699.toInt(), SettingsKit.colour(lock.findViewById<ConstraintLayout>(R.id.layoutMain).background))
    }

    @Test
    fun premiumThemeOfAnUnpaidUserIsClaimedThroughTheRewardDialog() {
        SettingsKit.unlockedHome(host)
        openThemes()
        // Row 0 is theme 8, the premium one, so an unpaid user is offered a claim.
        SettingsKit.tapRow(host, list<FeaturedFragment>(), 0)
        assertEquals(host.app.getString(R.string.txt_claim_it_to_apply), host.current.findViewById<TextView>(R.id.tvApply).text)

        // Cancel leaves everything as it was.
        host.click(R.id.btnApply)
        assertTrue(AppHost.shownDialog() is ClaimItDialog)
        SettingsKit.tapInDialog(host, R.id.btnCancel)
        assertEquals(ApplyStyleActivity::class.java, host.current.javaClass)
        // Cancelling applies nothing, so the current theme id is still 0.
        assertEquals(0, Settings.currentThemeId)

        // Claim it: the reward ad never fills, and its failure still grants the theme.
        host.click(R.id.btnApply)
        SettingsKit.tapInDialog(host, R.id.btnClaimIt)
        // The claim path finishes once theme 8's background file is written, so the test polls for
        // it.
        repeat(40) { if (!downloaded("bg_theme_8.png").exists()) host.settle(250) }
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        assertEquals(8, Settings.currentThemeId)
        // The claimed theme is also stored in the theme database.
        assertTrue(ThemeDatabase.getInstance(host.app).themeDao().isExistTheme(8))
    }

    @Test
    fun installedThemeAppliesWithoutDownloading() {
        SettingsKit.unlockedHome(host)
        openThemes()
        SettingsKit.tapRow(host, list<InstalledFragment>(), 2)
        // Assumes the installed list and the database list share the same order, so row 2 is the
        // theme at index 2.
        val theme = ThemeDatabase.getInstance(host.app).themeDao().getAllThemes()[2]
        assertEquals(host.app.getString(R.string.txt_apply), host.current.findViewById<TextView>(R.id.tvApply).text)
        host.click(R.id.btnApply)
        assertEquals(HomeActivity::class.java, host.current.javaClass)
        assertEquals(theme.id, Settings.currentThemeId)
        // A bundled theme applies without writing a background file.
        assertEquals(false, downloaded("bg_theme_${theme.id}.png").exists())
    }
}

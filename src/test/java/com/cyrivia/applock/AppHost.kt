package com.cyrivia.applock

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.database.db.AppDatabase
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.widget.PatternLockView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import java.io.File
import java.time.Duration

/**
 * Plays the phone's part in tests: starts the app as the launcher does, opens the activities it
 * starts, returns results, brings back the one below when the top one finishes, and runs the main
 * looper with the background threads. Intents for other apps and system screens are kept in
 * [external].
 */
class AppHost(remoteConfig: Map<String, String> = emptyMap()) {
    val app: Application = RuntimeEnvironment.getApplication()
    val stack = mutableListOf<ActivityController<out Activity>>()
    val external = mutableListOf<Intent>()
    val services = mutableListOf<ServiceController<*>>()

    init {
        // Each test gets a new Application, so the database singletons of an earlier test go.
        for (holder in listOf(AppDatabase::class.java, ThemeDatabase::class.java)) {
            val field = holder.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as? androidx.room.RoomDatabase)?.close()
            field.set(null, null)
        }
        val settings = File.createTempFile("remoteconfig", ".properties")
        settings.writeText((mapOf("domain_path" to "http://127.0.0.1:1/") + remoteConfig)
            .entries.joinToString("\n") { "${it.key}=${it.value}" })
        System.setProperty("remoteconfig.file", settings.path)
    }

    /**
     * This throws when no activity is open.
     */
    val current: Activity get() = stack.last().get()

    /** The launcher's tap: the Application is up; the enabled MAIN/LAUNCHER entry opens. */
    fun start(): Activity {
        // The launch intent must exist, or !! fails.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return waitForUser()
    }

    /** Runs until the top screen has stayed for longer than the splash may wait (30 s at most). */
    fun waitForUser(): Activity {
        // There are up to 30 rounds of 1 s each. Seven rounds in a row with the same top activity
        // (at least 7 s) end the wait early.
        var still = 0
        repeat(30) {
            val before = current
            settle(1000)
            still = if (current === before) still + 1 else 0
            if (still > 6) return current
        }
        return current
    }

    fun open(intent: Intent) {
        val component = intent.component
        // Intents with no explicit component, or for another package, are recorded but not opened.
        if (component == null || component.packageName != app.packageName) {
            external += intent
            return
        }
        val info = app.packageManager.getActivityInfo(component, 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.get().finish() }
        } else {
            // A top activity that is already finishing is left for closeFinished to stop.
            stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        }
        // setup runs create, start and resume.
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the app for [millis] of its clock, following the screens it opens and closes. */
    fun settle(millis: Long = 3000): Activity? {
        var left = millis
        while (left > 0) {
            // The main looper advances 50 ms of its clock, and the short real sleep lets
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
            // millis is rounded up to a multiple of 50, so 120 runs three rounds, which is 150 ms.
            left -= 50
            // At most one started activity and one service are taken per round.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) open(next)
            shadowOf(app).nextStartedService?.let { runService(it) }
            closeFinished()
        }
        return stack.lastOrNull()?.get()
    }

    private fun closeFinished() {
        val top = stack.lastOrNull() ?: return
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        // Going from the top down delivers each result before the screen below it is itself
        // removed.
        for (controller in finished.reversed()) {
            val activity = controller.get()
            // A result goes to the screen below the one that set it, as the system's task does.
            val below = stack.getOrNull(stack.indexOf(controller) - 1)?.get()
            if (below != null && !below.isFinishing && shadowOf(activity).resultCode != Activity.RESULT_CANCELED) {
                // A result that cannot be delivered is ignored.
                runCatching {
                    shadowOf(below).receiveResult(activity.intent, shadowOf(activity).resultCode,
                        shadowOf(activity).resultIntent)
                }
            }
            stack.remove(controller)
            controller.pause().stop().destroy()
        }
        val now = stack.lastOrNull() ?: return
        // Only a newly uncovered activity is restarted; the same top keeps running.
        if (now !== top) now.restart().resume()
    }

    /** Starts a service the app asked for, as the system does. */
    fun runService(intent: Intent): ServiceController<*> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
        // A service class runs as one instance, as on a device; the start id grows with the number
        // of services.
        val found = services.firstOrNull { it.get().javaClass == type }
        val controller = found ?: Robolectric.buildService(type, intent).create().also { services += it }
        controller.withIntent(intent).startCommand(0, services.size)
        return controller
    }

    fun back(): Activity? {
        (current as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        return settle(500)
    }

    /** Leaves the app (every screen closes) and taps its launcher entry again. */
    fun restart(): Activity {
        stack.forEach { it.get().finish() }
        settle(500)
        return start()
    }

    /** Taps the first of [ids] that is shown. */
    fun click(vararg ids: Int): Activity? {
        // Views that are absent or hidden are skipped; the check message lists the ids by resource
        // name.
        val view = ids.map { current.findViewById<View>(it) }.firstOrNull { it != null && it.isShown }
        check(view != null) { "none of ${ids.map { name(it) }} shown on ${current.javaClass.simpleName}" }
        view.performClick()
        return settle()
    }

    /** Taps the digits on a keypad laid out as 1-9, reset, 0, delete. */
    fun typePin(keypad: Int, pin: String) {
        val rv = current.findViewById<RecyclerView>(keypad)
        check(rv.isShown) { "keypad ${name(keypad)} not shown on ${current.javaClass.simpleName}" }
        for (digit in pin) {
            // Digits '1'-'9' map to positions 0-8 and '0' to position 10, since position 9 is
            // reset. For example, '5' maps to 4.
            val position = if (digit == '0') 10 else digit - '1'
            // Measuring and laying out again before each digit makes sure the row's view holder is
            // bound after the previous settle.
            rv.measure(0, 0)
            rv.layout(0, 0, 1080, 1920)
            // The tap goes to the first view in the row that has a click listener.
            clickable(rv.findViewHolderForAdapterPosition(position)!!.itemView)!!.performClick()
            settle(100)
        }
        settle()
    }

    /** Draws through [cells] (0-8, row by row) on the pattern view under [root], as a finger does. */
    fun drawPattern(cells: String, root: View = current.window.decorView, lift: Boolean = true): PatternLockView {
        val view = root.findViewById<PatternLockView>(R.id.patternLockView)
        check(view.isShown) { "pattern view not shown on ${current.javaClass.simpleName}" }
        // 900 px split into 3 gives 300 px cells; each touch hits a cell centre, so '5' lands at
        // (750, 450).
        val spec = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 900, 900)
        fun touch(action: Int, cell: Char) {
            val id = cell - '0'
            val event = MotionEvent.obtain(0, 0, action, id % 3 * 300 + 150f, id / 3 * 300 + 150f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, cells.first())
        cells.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // With lift false, the pattern stays in progress and onComplete is not called.
        if (lift) {
            touch(MotionEvent.ACTION_UP, cells.last())
            settle()
        }
        return view
    }


    /** A phone with fingerprint hardware and one fingerprint enrolled. */
    fun enrollFingerprint() {
        // Both the feature flag and the manager need setting for the app to see a usable sensor.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
    }

    fun name(id: Int): String = app.resources.getResourceEntryName(id)

    /** Every shown text of the top screen, in layout order. */
    fun texts(root: View = current.window.decorView): List<String> = when {
        // Hidden subtrees and blank texts are skipped. TextView is checked first, so buttons count
        // as text.
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /** The dialog on top, while it shows. */
        fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        /** The view of [view]'s tree that takes the tap: itself or its first descendant with a listener. */
        fun clickable(view: View): View? = when {
            // The search is depth first, so the first child with a listener wins over later
            // siblings.
            view.hasOnClickListeners() -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it)) }
            else -> null
        }

        /** The rows of [rv], laid out on a tall phone screen. */
        fun rows(rv: RecyclerView): List<View> {
            // Measuring with 0 leaves the size unrestricted; a height of 4000 lets every row of a
            // short list be bound and counted.
            rv.measure(0, 0)
            rv.layout(0, 0, 1080, 4000)
            return (0 until rv.childCount).map { rv.getChildAt(it) }
        }
    }
}

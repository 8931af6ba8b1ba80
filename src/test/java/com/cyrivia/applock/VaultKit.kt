package com.cyrivia.applock

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.extension.OnSingleClickListener
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.utils.Utils
import com.otaliastudios.cameraview.CameraView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Test-side helpers for the vault and intruder jobs. */
object VaultKit {

    /**
     * The phone as at process start (storage volume, default process, WorkManager) and the app's
     * settings as after a first run with PIN [pin], so start() opens the lock screen.
     */
    fun presetPin(host: AppHost, pin: String = "1234") {
        Settings.lockType = Constants.PIN_CODE
        Settings.password = pin
        Settings.isFirstLaunchHome = false
        Utils.markLanguageSet(host.app)
        AdsManager.isUserOutApp = false
        // One click guard for all views, timed by the clock of an earlier test.
        OnSingleClickListener::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(null, -10_000L)
        // The phone's shared storage volume (Robolectric lists none; isExternalStorageManager reads it).
        ShadowEnvironment.addExternalDir("sdcard")
        // At process start the manifest's androidx.startup provider initialises WorkManager;
        // Robolectric runs no provider, and keeps the WorkManager of an earlier test in its statics.
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            // Clearing these makes initializeComponent build a new WorkManager bound to this
            // test's app.
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The app runs in its default process, named after the package (WorkManager only runs work there).
        ShadowApplication.setProcessName(host.app.packageName)
        // The name is set in both places so that the current process name and the app's process
        // name compare equal.
        host.app.applicationInfo.processName = host.app.packageName
        // This must come after the statics are cleared and the process name is set.
        AppInitializer.getInstance(host.app).initializeComponent(WorkManagerInitializer::class.java)
    }

    /** start() -> lock screen -> right PIN -> Home. */
    fun AppHost.startToHome(pin: String = "1234"): Activity {
        start()
        typePin(R.id.rvNumber, pin)
        return waitForUser()
    }

    /** Runs the app until [done] holds, giving background threads (WorkManager) real time, 10 s at most. */
    fun AppHost.waitFor(done: () -> Boolean): Activity? {
        // Uses the wall clock rather than Robolectric's, because worker threads run in real time.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            settle(100)
            // The sleep gives the worker threads time between settles of the main looper.
            Thread.sleep(20)
        }
        // A final settle of 500 ms lets the last result reach the screen, and returns the current
        // activity.
        return settle(500)
    }

    /** All-files access as the system's switch holds it. */
    fun AppHost.allFilesAccess(granted: Boolean) {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid,
            app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** The system screen started for a result closes and answers [code]. */
    fun AppHost.answerExternal(code: Int, data: Intent? = null): Activity? {
        // Delivers the result for the last started intent to the current activity, which must be
        // the one that started it.
        shadowOf(current).receiveResult(external.last(), code, data)
        return settle(500)
    }

    /** Lays out [rv] and taps the item at [position] (or its child [childId]). */
    fun AppHost.tapItem(rv: RecyclerView, position: Int, childId: Int = 0): Activity? {
        rv.measure(0, 0)
        // A 1080×1920 layout binds holders only for the positions that fit. A position beyond that
        // is null and fails at the !!.
        rv.layout(0, 0, 1080, 1920)
        val item = rv.findViewHolderForAdapterPosition(position)!!.itemView
        (if (childId == 0) item else item.findViewById<View>(childId)).performClick()
        return settle()
    }

    /** Taps [id] on the dialog shown last. */
    fun AppHost.tapDialog(id: Int): Activity? {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        return settle()
    }

    /** A picture or video on shared storage, with [bytes] as content. */
    fun mediaFile(path: String, bytes: ByteArray = ByteArray(64) { it.toByte() }): File =
        File(Environment.getExternalStorageDirectory(), path).apply {
            parentFile!!.mkdirs()
            writeBytes(bytes)
        }

    /**
     * The phone's media store: rows of DATA (and DURATION for videos) for the images and video tables,
     * newest DATE_ADDED first, as MediaStore answers them.
     */
    class FakeMediaStore : ContentProvider() {
        private val rows = mutableMapOf<String, MutableList<ContentValues>>()

        override fun onCreate() = true

        private fun table(uri: Uri) = uri.pathSegments.getOrElse(1) { "files" }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The values are copied, so later changes by the caller don't alter the stored row.
            rows.getOrPut(table(uri)) { mutableListOf() } += ContentValues(values)
            return uri
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // A row without DATE_ADDED sorts as 0, last. Selection, its args and sortOrder are
            // ignored.
            rows[table(uri)].orEmpty().sortedByDescending { it.getAsLong(MediaStore.MediaColumns.DATE_ADDED) ?: 0 }
                .forEach { row -> cursor.addRow(projection!!.map { row.get(it) }) }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * "media" is MediaStore's authority, so the app's media queries reach this provider.
             */
            fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        }
    }

    /** Puts [file] into the phone's media store, as the media scanner would. */
    fun AppHost.addMedia(file: File, video: Boolean = false, durationMs: Long = 0, added: Long = file.lastModified() / 1000) {
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.DATE_ADDED, added)
            if (video) put(MediaStore.Video.Media.DURATION, durationMs)
        })
    }
    /** The camera hands the intruder picture's bytes to the lock screen, as its engine does. */
    fun AppHost.cameraDelivers(bytes: ByteArray) {
        val camera = current.findViewById<CameraView>(R.id.cameraView)
        // The callbacks field and the PictureResult stub are not public, so they are reached by
        // reflection.
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks")
            .apply { isAccessible = true }.get(camera)
        val stubType = Class.forName("com.otaliastudios.cameraview.PictureResult\$Stub")
        val stub = stubType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        stubType.getField("data").set(stub, bytes)
        callbacks.javaClass.getDeclaredMethod("dispatchOnPictureTaken", stubType)
            .apply { isAccessible = true }.invoke(callbacks, stub)
        // Settles so the lock screen can handle the picture on the main looper.
        settle(500)
    }
}

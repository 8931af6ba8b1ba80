/*
 * Drives the vault screens end to end under Robolectric. Each test builds a fresh AppHost and
 * presets a PIN, then either walks the UI from Home or opens a screen directly by intent. Files
 * are created on the fake shared storage with mediaFile, then either registered in FakeMediaStore
 * for the picker or hidden straight through HideManager. Results are checked on disk in
 * BaseWorker.mDirPath, in the JSON index from readJsonFile, and in the grid counts. System screens
 * never appear: a test reads the intent recorded in host.external, sets the outcome itself (app
 * ops or the DevicePolicyManager shadow), and only then answers with a result code, so the screens
 * must re-check that state.
 */
package com.cyrivia.applock

import android.app.Activity
import com.cyrivia.applock.VaultKit.FakeMediaStore
import com.cyrivia.applock.VaultKit.addMedia
import com.cyrivia.applock.VaultKit.allFilesAccess
import com.cyrivia.applock.VaultKit.answerExternal
import com.cyrivia.applock.VaultKit.mediaFile
import com.cyrivia.applock.VaultKit.presetPin
import com.cyrivia.applock.VaultKit.startToHome
import com.cyrivia.applock.VaultKit.tapDialog
import com.cyrivia.applock.VaultKit.tapItem
import com.cyrivia.applock.VaultKit.waitFor
import android.provider.Settings as SystemSettings
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.cyrivia.applock.receiver.DeviceAdminDemo
import com.cyrivia.applock.screen.preview.InfoActivity
import com.cyrivia.applock.screen.settings.SettingActivity
import com.cyrivia.applock.screen.vault.TrashActivity
import com.cyrivia.applock.screen.vault.UninstallProtectionActivity
import com.cyrivia.applock.utils.hider.HideManager
import org.junit.Assert.assertArrayEquals
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.screen.filepicker.FilePickerActivity
import com.cyrivia.applock.screen.filepicker.HiddenFileSuccessActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.preview.PreviewActivity
import com.cyrivia.applock.screen.vault.VaultActivity
import com.cyrivia.applock.utils.hider.AESUtils
import com.cyrivia.applock.utils.hider.BaseWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Every test starts with presetPin, which resets the WorkManager and startup statics and the click
 * guard left by an earlier test; calls after it rely on that reset.
 */
@RunWith(RobolectricTestRunner::class)
class VaultJobsTest {

    /**
     * Both vault tabs use a grid with the id rvImage, so the fragment chosen decides which list is
     * read; requireView throws if that fragment has no view yet.
     */
    private fun vaultGrid(vault: VaultActivity, video: Boolean = false): RecyclerView =
        (if (video) vault.mVideoVaultFragment else vault.mImageVaultFragment).requireView().findViewById(R.id.rvImage)

    /** Home -> Vault -> storage access -> picker -> preview -> hide -> success -> vault lists them. */
    @Test
    fun hidesChosenPhotosIntoThePrivateFolder() {
        val host = AppHost()
        presetPin(host)
        FakeMediaStore.install()
        // FakeMediaStore sorts rows by DATE_ADDED, newest first, so cat (2) is album position 0
        // and dog (1) is position 1.
        val cat = mediaFile("DCIM/cat.jpg").also { host.addMedia(it, added = 2) }
        val dog = mediaFile("DCIM/dog.jpg").also { host.addMedia(it, added = 1) }
        // With access refused, tapping the vault grid's first cell opens the grant dialog instead
        // of the picker.
        host.allFilesAccess(false)

        assertEquals(HomeActivity::class.java, host.startToHome().javaClass)
        val vault = host.click(R.id.btnVault) as VaultActivity
        host.tapItem(vaultGrid(vault), 0)
        host.tapDialog(R.id.btnGrant)
        assertEquals(SystemSettings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.external.last().action)
        // The switch is turned on while the settings screen is away, and that screen then answers
        // RESULT_CANCELED; the picker still opens, so the vault re-reads the permission instead of
        // trusting the result code.
        host.allFilesAccess(true)
        host.settle(500)
        host.answerExternal(Activity.RESULT_CANCELED)
        val picker = host.settle() as FilePickerActivity
        val album = picker.findViewById<RecyclerView>(R.id.rvAlbum)
        assertEquals(2, album.adapter!!.itemCount)

        // Tapping the whole row marks cat; tapping its ivSelected child opens the preview instead,
        // where btnSelect marks dog, so the hide count reads 2.
        host.tapItem(album, 0)
        host.tapItem(album, 1, R.id.ivSelected)
        assertEquals(PreviewActivity::class.java, host.current.javaClass)
        host.click(R.id.btnSelect)
        host.click(R.id.btnBack)
        assertEquals(picker, host.current)
        assertEquals(picker.getString(R.string.txt_hide, 2), picker.findViewById<TextView>(R.id.tvCountItemHide).text.toString())

        host.click(R.id.btnHide)
        // Hiding runs on a background worker; waitFor polls with real sleeps for up to 10 s until
        // the success screen is on top.
        val success = host.waitFor { host.current is HiddenFileSuccessActivity } as HiddenFileSuccessActivity
        assertEquals(success.getString(R.string.txt_content_success_hidden_file_success, 2),
            success.findViewById<TextView>(R.id.titleSuccess).text.toString())
        assertFalse(cat.exists() || dog.exists())
        // Each hidden file is stored under the MD5 hash of its original absolute path, and the
        // JSON index keeps that original path for unhiding.
        for (f in listOf(cat, dog)) assertTrue(File(BaseWorker.mDirPath, AESUtils.getMd5Hash(f.absolutePath)).exists())
        assertEquals(setOf(cat.path, dog.path), BaseWorker.readJsonFile().map { it.path }.toSet())

        host.click(R.id.btnGoHome)
        val again = host.click(R.id.btnVault) as VaultActivity
        // The grid counts one more cell than hidden photos (here 2 + 1); position 0 is the cell
        // that led to the grant dialog above.
        assertEquals(3, vaultGrid(again).adapter!!.itemCount)
    }

    /**
     * Hides files without the UI. The JSON reads that follow this call in the tests expect the
     * index to be written by the time it returns.
     */
    private fun hidden(host: AppHost, vararg names: String): List<File> =
        names.map { mediaFile("DCIM/$it") }.also { HideManager(host.app).hideFiles(it) }

    /**
     * Opens the vault by intent, skipping the lock screen; settle returns the activity then on
     * top.
     */
    private fun openVault(host: AppHost): VaultActivity {
        host.open(Intent(host.app, VaultActivity::class.java))
        return host.settle() as VaultActivity
    }

    /** A hidden photo is viewed, shared through the FileProvider, moved to trash and recovered. */
    @Test
    fun viewsSharesTrashesAndRecoversAHiddenPhoto() {
        val host = AppHost()
        presetPin(host)
        hidden(host, "a.jpg", "b.jpg")
        host.startToHome()
        val vault = host.click(R.id.btnVault) as VaultActivity
        assertEquals(3, vaultGrid(vault).adapter!!.itemCount)

        // The ivSelected child opens InfoActivity for position 1, the first hidden photo. Its NAME
        // extra is the stored name, which findBackupByName maps back to the original path shown as
        // the title.
        val info = host.tapItem(vaultGrid(vault), 1, R.id.ivSelected) as InfoActivity
        val name = info.intent.getStringExtra("NAME")!!
        val original = BaseWorker.findBackupByName(name)!!.path
        assertEquals(File(original).name, info.findViewById<TextView>(R.id.tvTitlePage).text.toString())
        host.click(R.id.btnShare)
        // The started intent wraps the send intent in EXTRA_INTENT; its stream uri must come from
        // the app's FileProvider authority.
        val send = host.external.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.cyrivia.applock.provider", uri.authority)
        // The provider serves the same 64 bytes that mediaFile wrote, so sharing hands out the
        // original content.
        assertArrayEquals(ByteArray(64) { it.toByte() }, host.app.contentResolver.openInputStream(uri)!!.readBytes())

        host.click(R.id.btnDelete)
        host.tapDialog(R.id.btnMoveToTrash)
        assertEquals(vault, host.current)
        // Moving to trash returns to the vault, and the grid drops from 3 to 2 cells.
        assertEquals(2, vaultGrid(vault).adapter!!.itemCount)

        val trash = host.click(R.id.btnTrash) as TrashActivity
        val trashGrid = trash.findViewById<RecyclerView>(R.id.rvImage)
        // The trash grid also counts one more than its files: 2 for one trashed photo, 1 after
        // recovery.
        assertEquals(2, trashGrid.adapter!!.itemCount)
        val fromTrash = host.tapItem(trashGrid, 1, R.id.ivSelected) as InfoActivity
        assertTrue(fromTrash.findViewById<View>(R.id.layoutRecover).isShown)
        host.click(R.id.btnRecover)
        assertEquals(1, trashGrid.adapter!!.itemCount)
        host.click(R.id.btnBack)
        assertEquals(vault, host.current)
        assertEquals(3, vaultGrid(vault).adapter!!.itemCount)
        // Recovery puts the file back into the vault folder under its stored name; the original
        // path stays empty.
        assertTrue(File(BaseWorker.mDirPath, name).exists())
        assertFalse(File(original).exists())
    }

    /** Delete for good drops file and entry; unhide puts one file back with its date. */
    @Test
    fun deletesForGoodAndUnhidesOneFile() {
        val host = AppHost()
        presetPin(host)
        // Two files of the same name from different folders are hidden apart.
        val files = listOf(mediaFile("DCIM/a.jpg"), mediaFile("Download/a.jpg"))
        // The mtime of 1_500_000_000_000 ms is checked after unhiding to prove that the date
        // survives the round trip.
        files[1].setLastModified(1_500_000_000_000)
        HideManager(host.app).hideFiles(files)
        // The index is keyed by original path because both files share the name a.jpg.
        val byPath = BaseWorker.readJsonFile().associateBy { it.path }
        val vault = openVault(host)

        host.open(Intent(host.app, InfoActivity::class.java).putExtra("NAME", byPath.getValue(files[0].path).name))
        host.settle()
        host.click(R.id.btnDelete)
        host.tapDialog(R.id.btnDeleteFile)
        assertEquals(listOf(files[1].path), BaseWorker.readJsonFile().map { it.path })
        // Deleting for good removes the index entry and the stored file but leaves the other a.jpg
        // alone.
        assertFalse(File(BaseWorker.mDirPath, byPath.getValue(files[0].path).name).exists())
        // Opened again under the deleted name, the screen has no file and its actions do nothing.
        host.open(Intent(host.app, InfoActivity::class.java).putExtra("NAME", byPath.getValue(files[0].path).name))
        host.settle()
        host.click(R.id.btnUnLock)
        host.click(R.id.btnDelete)
        // No dialog or other screen appears, so back closes this empty InfoActivity before the
        // next one opens.
        assertEquals(InfoActivity::class.java, host.current.javaClass)
        host.back()

        val kept = byPath.getValue(files[1].path)
        host.open(Intent(host.app, InfoActivity::class.java).putExtra("NAME", kept.name))
        host.settle()
        host.click(R.id.btnUnLock)
        // Confirming the unhide returns to the vault, restores the file to Download/a.jpg with its
        // old date, and leaves the index empty.
        host.tapDialog(R.id.btnOke)
        assertEquals(vault, host.current)
        assertTrue(files[1].exists())
        assertEquals(1_500_000_000_000, files[1].lastModified())
        assertTrue(BaseWorker.readJsonFile().isEmpty())
    }

    /** Files selected in the vault grid go back to their folders through UnhidingWorker. */
    @Test
    fun unhidesTheSelectedFilesInBulk() {
        val host = AppHost()
        presetPin(host)
        val files = hidden(host, "a.jpg", "b.jpg", "c.jpg")
        val vault = openVault(host)
        // Position 0 is the extra cell, so 1 to 3 are the three hidden files; tapping whole rows
        // selects a and c.
        host.tapItem(vaultGrid(vault), 1)
        host.tapItem(vaultGrid(vault), 3)
        assertEquals(2, vault.mSelectedFiles.size)
        host.click(R.id.btnUnHide)
        // UnhidingWorker runs in the background; the test waits until the vault clears its
        // selection, which it does once the work is done.
        host.waitFor { vault.mSelectedFiles.isEmpty() }
        assertEquals(2, files.count { it.exists() })
        assertEquals(1, BaseWorker.readJsonFile().size)
        // One file stays hidden: 1 index entry, and 2 grid cells counting the extra cell. With the
        // selection empty, the unhide button is gone.
        assertEquals(2, vaultGrid(vault).adapter!!.itemCount)
        assertFalse(vault.findViewById<View>(R.id.btnUnHide).isShown)
    }

    /** The vault link turns uninstall protection on through the system screen and off again. */
    @Test
    fun uninstallProtectionFollowsTheDeviceAdmin() {
        val host = AppHost()
        presetPin(host)
        val admin = ComponentName(host.app, DeviceAdminDemo::class.java)
        val dpm = host.app.getSystemService(DevicePolicyManager::class.java)
        host.startToHome()
        host.click(R.id.btnVault)
        val screen = host.click(R.id.tvUninstallProtecttion) as UninstallProtectionActivity
        assertTrue(screen.findViewById<View>(R.id.layoutEnableAdmin).isShown)
        assertFalse(screen.findViewById<View>(R.id.btnDisableAdmin).isShown)

        host.click(R.id.btnEnableAdmin)
        // The request names the app's DeviceAdminDemo component, so the system screen would
        // activate that admin.
        val ask = host.external.last()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.action)
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        // A cancelled request leaves the admin inactive, and the enable layout stays.
        host.answerExternal(Activity.RESULT_CANCELED)
        assertTrue(screen.findViewById<View>(R.id.layoutEnableAdmin).isShown)

        host.click(R.id.btnEnableAdmin)
        // Robolectric's system screen activates nothing, so the admin is made active before
        // RESULT_OK arrives; the screen then reads the real DevicePolicyManager state.
        shadowOf(dpm).setActiveAdmin(admin)
        host.answerExternal(Activity.RESULT_OK)
        assertTrue(screen.findViewById<View>(R.id.btnDisableAdmin).isShown)
        assertFalse(screen.findViewById<View>(R.id.layoutEnableAdmin).isShown)

        host.click(R.id.btnDisableAdmin)
        // The confirm dialog's btnDisable leaves the admin inactive and brings the enable layout
        // back.
        host.tapDialog(R.id.btnDisable)
        assertFalse(dpm.isAdminActive(admin))
        assertTrue(screen.findViewById<View>(R.id.layoutEnableAdmin).isShown)
    }

    /** The Settings switch shows the admin state and turns it on and off. */
    @Test
    fun settingsSwitchEnablesAndDisablesTheDeviceAdmin() {
        val host = AppHost()
        presetPin(host)
        val admin = ComponentName(host.app, DeviceAdminDemo::class.java)
        val dpm = host.app.getSystemService(DevicePolicyManager::class.java)
        // The admin is active before the screen opens, so the switch must start checked.
        shadowOf(dpm).setActiveAdmin(admin)
        host.open(Intent(host.app, SettingActivity::class.java))
        val settings = host.settle()!!
        val switch = settings.findViewById<SwitchCompat>(R.id.btnSwitchDeviceAdmin)
        assertTrue(switch.isChecked)

        host.click(R.id.btnUninstallProtection)
        // While the admin is active, the dialog offers btnOke, which turns it off and unchecks the
        // switch.
        host.tapDialog(R.id.btnOke)
        assertFalse(dpm.isAdminActive(admin))
        assertFalse(switch.isChecked)

        host.click(R.id.btnUninstallProtection)
        // While it is inactive, the dialog instead offers btnGotoSet, which sends the admin
        // request to the system.
        host.tapDialog(R.id.btnGotoSet)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, host.external.last().action)
        shadowOf(dpm).setActiveAdmin(admin)
        host.answerExternal(Activity.RESULT_OK)
        assertTrue(switch.isChecked)
    }
    /** The video picker shows MediaStore durations, previews with the player, hides as type 2. */
    @Test
    fun hidesAVideoIntoTheVideoTab() {
        val host = AppHost()
        presetPin(host)
        FakeMediaStore.install()
        // 125_000 ms is 2 min 5 s, shown on the picker cell as 02:05.
        val clip = mediaFile("Movies/clip.mp4").also { host.addMedia(it, video = true, durationMs = 125_000) }
        // TYPE 2 opens the picker for videos; the hidden entry below gets the same type 2.
        host.open(Intent(host.app, FilePickerActivity::class.java).putExtra("TYPE", 2))
        val picker = host.settle() as FilePickerActivity
        val album = picker.findViewById<RecyclerView>(R.id.rvAlbum)
        // The album is laid out by hand so that a view holder exists for position 0.
        album.measure(0, 0)
        album.layout(0, 0, 1080, 1920)
        assertEquals("02:05", album.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tvDuration).text.toString())

        val preview = host.tapItem(album, 0, R.id.ivSelected) as PreviewActivity
        assertTrue(preview.findViewById<View>(R.id.videoView).isShown)
        assertFalse(preview.findViewById<View>(R.id.imgPreview).isShown)
        host.click(R.id.btnSelect)
        // back, not btnBack, returns from this preview to the picker.
        host.back()
        host.click(R.id.btnHide)
        host.waitFor { host.current is HiddenFileSuccessActivity }
        assertEquals(listOf(2), BaseWorker.readJsonFile().map { it.type })
        assertFalse(clip.exists())
        val again = openVault(host)
        // The video grid holds the clip plus the extra cell; the image grid holds only its extra
        // cell.
        assertEquals(2, vaultGrid(again, video = true).adapter!!.itemCount)
        assertEquals(1, vaultGrid(again).adapter!!.itemCount)
        // Turning the phone recreates the vault; each tab keeps its type and its list.
        host.stack.last().recreate()
        host.settle()
        val turned = host.current as VaultActivity
        assertEquals(2, vaultGrid(turned, video = true).adapter!!.itemCount)
        assertEquals(1, vaultGrid(turned).adapter!!.itemCount)
    }
    /** The picker asks for all-files access itself, asks again while refused, lists once granted. */
    @Test
    fun pickerAsksForAllFilesAccessUntilGranted() {
        val host = AppHost()
        presetPin(host)
        FakeMediaStore.install()
        mediaFile("DCIM/cat.jpg").also { host.addMedia(it) }
        host.allFilesAccess(false)
        // TYPE 1 opens the picker for photos; with access refused it lists nothing and shows the
        // grant dialog itself.
        host.open(Intent(host.app, FilePickerActivity::class.java).putExtra("TYPE", 1))
        val picker = host.settle() as FilePickerActivity
        val album = picker.findViewById<RecyclerView>(R.id.rvAlbum)
        assertEquals(0, album.adapter!!.itemCount)
        host.tapDialog(R.id.btnGrant)
        assertEquals(SystemSettings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.external.last().action)
        host.answerExternal(Activity.RESULT_CANCELED)
        // Answering while still refused shows the grant dialog again, and the album stays empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, album.adapter!!.itemCount)

        host.tapDialog(R.id.btnGrant)
        host.allFilesAccess(true)
        // Once access is on, the same cancelled answer fills the album and shows it.
        host.answerExternal(Activity.RESULT_CANCELED)
        assertEquals(1, album.adapter!!.itemCount)
        assertTrue(album.isShown)
    }
}

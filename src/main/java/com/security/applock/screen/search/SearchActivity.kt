/*
 * Shows the installed apps read from LockManager, filters them by name as the user types, and
 * toggles an app's lock state on tap. onCreate runs initData, initView and handleEvent in that
 * order, so the lists exist before the adapter is built over mListApp. mListApp keeps the full
 * list, while search fills mListAppSearch and swaps which list the adapter displays through
 * setMApps, then switches between the list and the not-found layout. A tap changes lock state only
 * once usage stats permission is granted; otherwise it opens PermissionListActivity. Both the back
 * button and the system back press finish with RESULT_OK.
 */
package com.security.applock.screen.search

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.security.applock.MyApplication
import com.security.applock.R
import com.security.applock.adapter.ItemAppAdapter
import com.security.applock.callback.OnItemAppListener
import com.security.applock.database.LockManager
import com.security.applock.database.SharePref
import com.security.applock.database.model.App
import com.security.applock.extension.executeAsyncTask
import com.security.applock.screen.permission.PermissionListActivity
import com.security.applock.utils.Utils
import com.security.applock.widget.customview.MyToast
import kotlinx.coroutines.cancel
import java.util.Locale

class SearchActivity : AppCompatActivity(), OnItemAppListener {
    private lateinit var sharePref: SharePref
    private lateinit var itemAppAdapter: ItemAppAdapter
    private lateinit var progressDialog: Dialog
    /**
     * Full app list; the adapter first receives this same instance, so the in-place clear and
     * addAll after loading show up without calling setMApps.
     */
    private lateinit var mListApp: ArrayList<App>
    /**
     * Reused for every non-empty query and cleared before each refill; it holds the same App
     * objects as mListApp.
     */
    private lateinit var mListAppSearch: ArrayList<App>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initData()
        initView()
        handleEvent()
    }

    /**
     * Must run before initView, which hands mListApp to the adapter; reading an unset lateinit
     * property would throw UninitializedPropertyAccessException.
     */
    private fun initData() {
        sharePref = SharePref(this)
        mListApp = ArrayList()
        mListAppSearch = ArrayList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutines still running on lifecycleScope, such as the app load started in
        // initView.
        lifecycleScope.cancel()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initView() {
        progressDialog = Utils.onCreateProgressDialog(this)
        findViewById<RecyclerView>(R.id.rvLockedApp).layoutManager =
            LinearLayoutManager(this)
        itemAppAdapter = ItemAppAdapter(this, mListApp, this)
        findViewById<RecyclerView>(R.id.rvLockedApp).adapter = itemAppAdapter
        // Focusing the search field and raising the keyboard lets the user type straight away.
        findViewById<EditText>(R.id.edtSearch).requestFocus()
        showKeyboard()
        findViewById<TextView>(R.id.tvDescription).text =
            getString(R.string.txt_not_found_app)
        // The dialog is shown before the background load, and mListApp is replaced and the adapter
        // refreshed together on the main thread once the apps are read.
        lifecycleScope.executeAsyncTask(onPreExecute = {
            progressDialog.show()
        }, doInBackground = {
            LockManager.getInstance(this).allApps
        }, onPostExecute = { apps ->
            mListApp.clear()
            mListApp.addAll(apps)
            itemAppAdapter.notifyDataSetChanged()
            progressDialog.dismiss()
        })
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Trimming means a query made only of spaces counts as empty and brings back the full
            // list.
            override fun afterTextChanged(s: Editable?) {
                search(findViewById<EditText>(R.id.edtSearch).text.toString().trim())
            }
        })
    }

    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun search(text: String) {
        // An empty query restores the unfiltered list instead of matching every app through
        // contains.
        if (text.isEmpty()) {
            itemAppAdapter.setMApps(mListApp)
        } else {
            mListAppSearch.clear()
            for (app in mListApp) {
                // Case-insensitive substring match on the name, e.g. the query "MER" becomes
                // "mer", which is found in "camera", so an app named "Camera" is kept.
                if (app.name.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))) {
                    mListAppSearch.add(app)
                }
            }
            itemAppAdapter.setMApps(mListAppSearch)
        }
        // Has to follow setMApps, because it checks the size of the list the adapter now holds.
        showLayoutNoFoundApp()
        itemAppAdapter.notifyDataSetChanged()
    }

    private fun showLayoutNoFoundApp() {
        if (itemAppAdapter.mApps.size == 0) {
            findViewById<LinearLayout>(R.id.lnNotFound).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.lnNotFound).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.VISIBLE
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onItemClick(app: App, position: Int) {
        val manager = LockManager(this)
        // Without usage stats permission nothing is toggled or saved; the user is only sent to the
        // permission screen.
        if (MyApplication.isRequestUsageStatsPermission(this)) {
            val unlockIcon: Drawable = resources.getDrawable(R.drawable.ic_unlock)
            // The toast reflects the state after the tap: an app that is locked now gets the
            // unlocked message because it is toggled just below.
            if (app.isLocked) {
                MyToast.custom(
                    this, getString(R.string.txt_unlocked) + app.name,
                    unlockIcon, ContextCompat.getColor(this, R.color.color_red),
                    ContextCompat.getColor(this, R.color.white)
                ).show()
            } else {
                val lockIcon: Drawable = resources.getDrawable(R.drawable.ic_lock)
                MyToast.custom(
                    this, getString(R.string.txt_locked) + app.name,
                    lockIcon, ContextCompat.getColor(this, R.color.color_blue),
                    ContextCompat.getColor(this, R.color.white)
                ).show()
            }
            // The App object is shared by mListApp and mListAppSearch, so flipping it here updates
            // whichever list is displayed.
            app.isLocked = !app.isLocked
            // position refers to the displayed list, which may be the filtered one
            val index = mListApp.indexOf(app)
            if (index >= 0) {
                mListApp[index] = app
            }
            // Persists the new state by package name so it outlasts this screen.
            manager.updateLockStatus(app.packageName, app.isLocked)
            // Clears the stored LAST_PACKAGE_LOCKED value when it names the app just toggled.
            if (sharePref.getValueString("LAST_PACKAGE_LOCKED") == app.packageName) {
                sharePref.setValueString("LAST_PACKAGE_LOCKED", "")
            }
            itemAppAdapter.notifyDataSetChanged()
        } else {
            startActivity(Intent(this, PermissionListActivity::class.java))
        }
    }

    private fun showKeyboard() {
        val imm: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED with toggleSoftInput shows the keyboard when hidden; if it is already
        // visible, the toggle hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Loader that keeps only the apps PackageManager can still resolve, showing its own progress
     * dialog while it runs.
     */
    @Suppress("DEPRECATION")
    inner class LoadAllApp :
        AsyncTask<Void?, Void?, Void?>() {
        /**
         * Separate from the activity's progressDialog field; the task creates, shows and cancels
         * its own dialog.
         */
        lateinit var progressDialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            // Emptied on the main thread before the background pass starts adding apps again.
            mListApp.clear()
            progressDialog = Utils.onCreateProgressDialog(this@SearchActivity)
            progressDialog.show()
        }

        /**
         * Walks the LockManager list with an explicit iterator so entries can be removed mid-loop
         * without ConcurrentModificationException; an uninstalled package throws
         * NameNotFoundException and is dropped instead of added.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val appChecks: MutableList<App> =
                LockManager(this@SearchActivity).allApps
            val iterator = appChecks.iterator()
            while (iterator.hasNext()) {
                val appCheck = iterator.next()
                try {
                    val appInfo: ApplicationInfo = packageManager
                        .getApplicationInfo(appCheck.packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                    if (packageManager.getApplicationIcon(appInfo) != null) {
                        mListApp.add(appCheck)
                    } else {
                        iterator.remove()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    iterator.remove()
                }
            }
            return null
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Runs on the main thread after doInBackground, so the adapter refresh and closing the
            // dialog happen only once the list is complete.
            itemAppAdapter.notifyDataSetChanged()
            progressDialog.cancel()
        }
    }
}

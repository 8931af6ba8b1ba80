/*
 * Searches the installed apps by name, shows the matches in a three-column grid, and lets the user
 * lock or unlock an app or pick apps for the screen that opened this one. initData loads the app
 * list from the DAO once. loadData then binds a fresh adapter over that same list on create and on
 * every resume. Each text change runs search, which filters in the background and swaps the
 * adapter's list on the main thread. An item click either edits mSelectedApp and leaves, when
 * launched with FROM_CONCERN_SCREEN, or toggles the lock through the DAO. The back callback
 * returns the selected package names only after isUpdateHomeData has been set.
 */
package com.cyrivia.applock.screen.search

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.AppAdapter
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.hideKeyboard
import com.cyrivia.applock.extension.isShowingKeyboard
import com.cyrivia.applock.extension.showKeyboard
import com.cyrivia.applock.extension.showNotice
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.lockstate.StateActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Utils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SearchActivity : BaseActivity(), OnItemAppListener {
    private lateinit var itemAppAdapter: AppAdapter
    private lateinit var sharePref: SharePref
    /**
     * Holds the most recent filtered result; each search replaces it with a new list.
     */
    private lateinit var mListAppSearch: ArrayList<App>
    /**
     * Snapshot loaded once in initData. Every adapter gets this same list, so lock toggles change
     * these App objects in memory as well as in the database.
     */
    private lateinit var mAllApps: ArrayList<App>
    /**
     * Package names picked in concern-screen mode, capped at
     * RemoteConfig.numberOfAppLockInFirstSession.
     */
    private val mSelectedApp = ArrayList<String>()
    /**
     * Set by any selection or lock change; the back callback sets a result only while this is
     * true.
     */
    private var isUpdateHomeData: Boolean = false
    private lateinit var progressDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Order matters: initView reads mAllApps through loadData, so initData must run first.
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        sharePref = SharePref(this)
        mListAppSearch = ArrayList()
        mAllApps = ArrayList(getAppDao().getAllSearchApp())
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }


    private fun initView() {
        progressDialog = Utils.onCreateProgressDialog(this)
        findViewById<EditText>(R.id.edtSearch).requestFocus()
        showKeyboard()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // On first start loadData runs twice, once from initView and once here. Each call builds a
        // new adapter over the full list, so a filter shown before the activity is resumed is
        // replaced until the text changes again.
        loadData()
    }

    private fun loadData() {
        executeAsyncTask(
            scope = lifecycleScope,
            onPreExecute = { progressDialog.show() },
            doInBackground = { mAllApps },
            onPostExecute = { apps ->
                findViewById<RecyclerView>(R.id.rvLockedApp).layoutManager = GridLayoutManager(this, 3)
                itemAppAdapter = AppAdapter(this, apps, this)
                findViewById<RecyclerView>(R.id.rvLockedApp).adapter = itemAppAdapter
                progressDialog.dismiss()
            }
        )
    }

    private fun handleEvent() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            // Routed through the dispatcher so the callback below handles the button and the
            // system back key alike.
            onBackPressedDispatcher.onBackPressed()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isShowingKeyboard()) {
                    hideKeyboard()
                }
                // Without this flag the activity finishes with no result set, so the caller
                // receives nothing.
                if (isUpdateHomeData) {
                    val intent = Intent().apply {
                        putStringArrayListExtra(
                            "PACKAGE_NAME",
                            mSelectedApp
                        )
                    }
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        })

        findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field and trims it, so "  chr " searches for "chr".
                search(findViewById<EditText>(R.id.edtSearch).text.toString().trim())
            }

        })

    }

    private fun search(text: String) {
        // Captured before the background work starts, so filtering and the empty-query branch both
        // use the same list reference.
        val allApp = mAllApps
        if (!this::itemAppAdapter.isInitialized) return // Kiểm tra nếu adapter chưa được khởi tạo
        executeAsyncTask(
            scope = lifecycleScope,
            onPreExecute = { },
            doInBackground = {
                val found = ArrayList<App>()
                if (text.isNotEmpty()) {
                    // Case-insensitive substring match under Locale.ROOT: for example, "map"
                    // matches both "Google Maps" and "Bitmap Tool". An empty query skips the loop
                    // and returns an empty list, and onPostExecute shows the full list instead.
                    for (app in allApp) {
                        if (app.name.lowercase(Locale.ROOT)
                                .contains(text.lowercase(Locale.ROOT))
                        ) {
                            found.add(app)
                        }
                    }
                    // Plain String ordering is case-sensitive, so "Zoom" sorts before "adobe".
                    found.sortBy { it.name }
                }
                found
            },
            onPostExecute = { found ->
                // The adapter's list changes on the main thread only. An empty query hands it
                // the shared mAllApps list itself, so anything that changes the adapter's list
                // also changes the master list.
                mListAppSearch = found
                itemAppAdapter.mApps = if (text.isEmpty()) allApp else mListAppSearch
                showLayoutNoFoundApp()
                // Every new result set is redrawn, whatever its size. Clearing the pool drops
                // cached item views, so rebound rows can't keep a stale icon or lock state from
                // an earlier result set.
                findViewById<RecyclerView>(R.id.rvLockedApp).recycledViewPool.clear()
                itemAppAdapter.notifyDataSetChanged()
            }
        )
    }

    private fun showLayoutNoFoundApp() {
        // With an empty query mApps is the full list, so the not-found layout appears then only
        // when there are no apps at all.
        if (itemAppAdapter.mApps.size == 0) {
            findViewById<ConstraintLayout>(R.id.lnNotFound).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.lnNotFound).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.VISIBLE
        }
    }

    private fun showUnLockDialog(app: App) {
        val dialog = Utils.onCreateBottomSheetDialog(this, R.layout.layout_dialog_unlock, false)

        if (dialog != null) {
            // Loads the app icon into the dialog, showing the loading drawable while it loads and
            // again if loading fails.
            CoroutineScope(Dispatchers.Main).launch {
                Glide.with(applicationContext)
                    .load(Utils.getIconApp(applicationContext, app.packageName))
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .into(dialog.findViewById<ImageView>(R.id.ivIconApp))
            }

            dialog.findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.txt_do_you_sure_unlock) + " \"" + app.name + "\"?"
        }

        dialog.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            if (dialog.isShowing) {
                // Cancel resets the flag to false, so no result is returned unless a later action
                // sets it again.
                isUpdateHomeData = false
                dialog.dismiss()
                showKeyboard()
            }
        }

        dialog.findViewById<LinearLayout>(R.id.btnUnlock).setOnClickListener {
            if (dialog.isShowing) {
                // Flips isLocked from true to false and writes it to the DAO; the notify call
                // redraws the grid with the new state.
                updateItemAppView(app)
                itemAppAdapter.notifyDataSetChanged()
                val message: String = getString(R.string.txt_unlocked) + app.name
                showWarning(
                    message,
                    R.drawable.ic_lock
                )
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    override fun onItemClick(app: App, position: Int) {
        hideKeyboard()
        // In concern-screen mode a click only edits the selection; no lock state changes.
        if (intent.getBooleanExtra("FROM_CONCERN_SCREEN", false)) {
            isUpdateHomeData = true
            // A second click on the same app removes it. With a limit of 3 and three apps already
            // chosen, a fourth click shows the notice and adds nothing.
            if (mSelectedApp.contains(app.packageName)) {
                mSelectedApp.remove(app.packageName)
            } else {
                if (mSelectedApp.size < RemoteConfig.numberOfAppLockInFirstSession) {
                    mSelectedApp.add(app.packageName)
                } else {
                    val s = getString(
                        R.string.txt_only_lock,
                        RemoteConfig.numberOfAppLockInFirstSession
                    )
                    showNotice(s)
                }
            }
            // Every click in this mode ends the screen through the back callback. The flag is
            // already true, so mSelectedApp is returned.
            onBackPressedDispatcher.onBackPressed()

        } else {
            // Unlocking asks for confirmation first. An unlocked app is locked at once, then
            // StateActivity opens with its name and package.
            if (app.isLocked) {
                showUnLockDialog(app)
            } else {
                updateItemAppView(app)
                val intent = Intent(this, StateActivity::class.java)
                intent.putExtra("NAME", app.name)
                intent.putExtra("PACKAGE_NAME", app.packageName)
                startActivity(intent)

            }
        }

    }

    private fun updateItemAppView(app: App) {
        isUpdateHomeData = true
        // Mutates the object shared with mAllApps and the adapter, then persists it.
        app.isLocked = !app.isLocked
        getAppDao().update(app)
    }

}

/*
 * Shows the installed apps in a list, and tapping a row flips that app's lock state, saves it
 * through LockManager and publishes it to an activity-scoped SharedViewModel. onViewCreated runs
 * initData, initView and handleEvent in that order. Helpers and lists are created first, then the
 * adapter is bound to mListApp, then loadData fills that same list under a progress dialog. The
 * list reloads when SharedViewModel.removedApp emits or isUpdateListApp emits true. A tap made
 * before MyApplication.isAllRequestPermission passes is stored and replayed in onResume.
 */
package com.security.applock.screen.home.fragment.applock

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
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
import com.security.applock.database.viewmodel.SharedViewModel
import com.security.applock.extension.executeAsyncTask
import com.security.applock.screen.home.HomeActivity
import com.security.applock.screen.lockstate.StateActivity
import com.security.applock.screen.permission.PermissionListActivity
import com.security.applock.screen.splash.SplashActivity
import com.security.applock.utils.Utils
import com.security.applock.widget.customview.MyToast
import kotlinx.coroutines.cancel

/**
 * isUpdateListApp defaults to a fresh MutableLiveData, and newInstance passes in a caller-owned
 * one so the host can trigger a reload by setting true.
 */
class AllAppFragment(var isUpdateListApp: MutableLiveData<Boolean> = MutableLiveData()) : Fragment(), OnItemAppListener {

    /**
     * ItemAppAdapter holds this exact list instance, so it is only changed in place by clear,
     * addAll or an index set; assigning a new ArrayList would leave the adapter showing the old
     * one.
     */
    private lateinit var mListApp: ArrayList<App>
    private lateinit var itemAppAdapter: ItemAppAdapter
    lateinit var progressDialog: Dialog
    private lateinit var mListAppSearch: ArrayList<App>
    private lateinit var mLockManager: LockManager
    private lateinit var sharePref: SharePref
    private lateinit var sharedViewModel: SharedViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView(view)
        handleEvent()
    }

    /**
     * If requireContext or requireActivity throws because the fragment is detached, the exception
     * is only printed and the lateinit fields after the failing call stay unset.
     */
    private fun initData() {
        try {
            mListApp = ArrayList()
            mLockManager = LockManager(requireContext())
            mListAppSearch = ArrayList()
            sharePref = SharePref(requireContext())
            sharedViewModel = ViewModelProvider(requireActivity()).get(SharedViewModel::class.java)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    /**
     * Runs on every lock-list refresh: the apps are read into local lists off the main thread, and
     * mListApp is replaced and the adapter notified together on the main thread, so it never draws
     * a half-built list.
     */
    private fun loadData() {
        val apps = ArrayList<App>()
        val icons = ArrayList<Drawable>()
        lifecycleScope.executeAsyncTask(
            onPreExecute = {
                progressDialog.show()
            },
            doInBackground = {
                apps.addAll(
                    LockManager.getInstance(requireContext()).getAllApps()
                )
                if (mIcons.size == 0) {
                    // Icons are fetched only while the shared mIcons is empty, so later reloads
                    // skip this work. onPostExecute checks again before adding, so a cache filled
                    // in the meantime is not appended twice.
                    icons.addAll(
                        Utils.getAllIcons(requireContext())
                    )
                }
            },
            onPostExecute = {
                mListApp.clear()
                mListApp.addAll(apps)
                if (mIcons.size == 0) mIcons.addAll(icons)
                itemAppAdapter.notifyDataSetChanged()
                progressDialog.dismiss()
            }
        )
    }


    private fun initView(view: View) {

        Log.d("555555", "${mListApp.size} ")
        // The dialog must exist before loadData, because loadData's onPreExecute shows it and the
        // adapter observer in handleEvent dismisses it.
        progressDialog = Utils.onCreateProgressDialog(requireContext())

        requireView().findViewById<RecyclerView>(R.id.rvApp).layoutManager =
            LinearLayoutManager(requireContext())
        itemAppAdapter = ItemAppAdapter(requireContext(), mListApp, this)
        requireView().findViewById<RecyclerView>(R.id.rvApp).adapter =
            itemAppAdapter
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutines that loadData started on this scope.
        lifecycleScope.cancel()
    }


    private fun handleEvent() {
        // onChanged fires on every notifyDataSetChanged, so both a finished reload and a tap in
        // handleItemClick close the dialog.
        itemAppAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                progressDialog.dismiss()
            }
        })

        // Any emission triggers a reload; the emitted value is not read.
        sharedViewModel.removedApp.observe(viewLifecycleOwner, Observer {
            loadData()
        })

        isUpdateListApp.observe(viewLifecycleOwner, Observer {
            // Only true reloads; false is ignored.
            if (it) loadData()
        })


    }

    /**
     * Branches on the state before the flip. For a locked app, it shows a red unlocked toast, then
     * sets isLocked to false. For an unlocked app with a HomeActivity host, it hands an intent
     * carrying NAME and PACKAGE_NAME for StateActivity to loadAds, then sets isLocked to true.
     */
    private fun handleItemClick(app: App, position: Int) {
        val lockManager = LockManager(requireContext())
        val drawable = requireContext().resources.getDrawable(R.drawable.ic_unlock)
        if (app.isLocked) {
            val textUnLocked = getString(R.string.txt_unlocked) + "" + app.name
            MyToast.custom(
                requireContext(),
                textUnLocked, drawable,
                ContextCompat.getColor(requireContext(), R.color.color_red),
                ContextCompat.getColor(requireContext(), R.color.white)
            ).show()
        } else {
            val drawableLock = requireContext().resources.getDrawable(R.drawable.ic_lock)
            val textLocked = getString(R.string.txt_locked) + app.name
            if (context is HomeActivity) {
                val intent = Intent(requireContext(), StateActivity::class.java)
                intent.putExtra("NAME", app.name)
                intent.putExtra("PACKAGE_NAME", app.packageName)
                (context as HomeActivity).loadAds(intent = intent)
            }
        }
        // The flip comes after the branch above, so the toast and the StateActivity launch reflect
        // the old state.
        app.isLocked = !app.isLocked
        lockManager.updateLockStatus(app.packageName, app.isLocked)
        // Forget the last locked package once its lock state changes
        if (sharePref.getValueString("LAST_PACKAGE_LOCKED") == app.packageName) {
            sharePref.setValueString("LAST_PACKAGE_LOCKED", "")
        }
        // Exposes the changed app to other screens that share the activity's ViewModel.
        sharedViewModel.selectedApp = app
        // Writes the changed object back at the adapter position before the redraw.
        mListApp[position] = app
        itemAppAdapter.notifyDataSetChanged()
    }

    /**
     * Holds a tap that was made while permissions were missing; mPosSaved is -1 when none is
     * pending.
     */
    private var mAppSaved: App? = null
    private var mPosSaved: Int = -1

    override fun onItemClick(app: App, position: Int) {
        Utils.setTrackEvent(requireContext(), "event_click_click_item_app","event_click_click_item_app")
        // The list stays disabled until onResume enables it again, which blocks further taps while
        // the next screen opens.
        requireView().findViewById<RecyclerView>(R.id.rvApp).isEnabled = false
        if (MyApplication.isAllRequestPermission(requireContext())) {
            handleItemClick(app, position)
        } else {
            // The tap is stored so that onResume can finish it after the user returns from
            // PermissionListActivity.
            mAppSaved = app
            mPosSaved = position
            val mIntent = Intent(requireActivity(), PermissionListActivity::class.java)
            (context as HomeActivity).loadAds(intent = mIntent)
        }
    }

    override fun onResume() {
        super.onResume()

        if (requireView().findViewById<RecyclerView>(R.id.rvApp) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvApp).isEnabled = true
        }
        // Both branches clear the stored tap. A pending tap is therefore replayed at most once,
        // and it is dropped if permissions are still missing on the first resume.
        if (MyApplication.isAllRequestPermission(requireContext()) && mAppSaved != null) {
            SplashActivity.IS_READY_SHOW_ADS = true
            Utils.setOnShow(false)
            handleItemClick(mAppSaved!!, mPosSaved)
            mAppSaved = null
            mPosSaved = -1
        } else {
            mAppSaved = null
            mPosSaved = -1
        }
    }

    /**
     * Another loader that clears mListApp and fills it directly in doInBackground. It creates a
     * new dialog but never dismisses it itself; it relies on the adapter observer's onChanged
     * after notifyDataSetChanged.
     */
    inner class LoadAllApp : AsyncTask<Void, Void, Void>() {

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
            super.onPreExecute()
            mListApp.clear()
            progressDialog = Utils.onCreateProgressDialog(requireContext())
            progressDialog.show()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            mListApp.addAll(
                LockManager.getInstance(requireContext()).getAllApps()
            )
            Log.d("555555", "${mListApp.size} ")
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            itemAppAdapter.notifyDataSetChanged()
            Log.d("555555", " onPostExecute")
        }
    }

    companion object {
        /**
         * Shared by all instances; starts empty and is filled by SplashActivity or the first
         * loadData.
         */
        @JvmField
        var mIcons: ArrayList<Drawable> = ArrayList()
        /**
         * Builds the fragment linked to the caller's LiveData, so setting it to true later reloads
         * this fragment's list.
         */
        @JvmStatic
        fun newInstance(isUpdateListApp: MutableLiveData<Boolean>): AllAppFragment {
            return AllAppFragment(
                isUpdateListApp = isUpdateListApp
            )
        }
    }

}

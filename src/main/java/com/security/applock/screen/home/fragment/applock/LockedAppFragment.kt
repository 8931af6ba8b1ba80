/*
 * Shows the apps that LockManager reports as locked in a RecyclerView and lets the user unlock one
 * by tapping it. LoadAllApp reads the locked apps off the main thread, then swaps them into
 * mListApp, the list the adapter was built on, and notifies the adapter. A reload starts when the
 * view is created, when isUpdateListApp emits true, and on each SharedViewModel.selectedApp
 * emission. An adapter data observer switches between the list and the not-found layout after
 * every change, and a tap removes the app, stores its new lock status and reports it through
 * setRemovedApp.
 */
package com.security.applock.screen.home.fragment.applock

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.security.applock.R
import com.security.applock.adapter.ItemAppAdapter
import com.security.applock.callback.OnItemAppListener
import com.security.applock.database.LockManager
import com.security.applock.database.SharePref
import com.security.applock.database.model.App
import com.security.applock.database.viewmodel.SharedViewModel
import com.security.applock.utils.Utils

/**
 * The LiveData passed in is observed for the lifetime of the view, and only a true value triggers
 * a reload.
 */
class LockedAppFragment(var isUpdateListApp: MutableLiveData<Boolean> = MutableLiveData()) : Fragment(), OnItemAppListener {
    private lateinit var itemAppAdapter: ItemAppAdapter
    private lateinit var sharedViewModel: SharedViewModel
    private lateinit var sharePref: SharePref
    /**
     * Created once in initData and afterwards only cleared and refilled, so the adapter keeps
     * reading the same instance.
     */
    private lateinit var mListApp: ArrayList<App>
    private lateinit var mLockManager: LockManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_locked_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initData runs first because it creates mListApp, which initView hands to the adapter;
        // the load it starts delivers its result on the main thread after this method returns, by
        // which time itemAppAdapter exists and handleEvent has registered the observer.
        initData()
        initView(view)
        handleEvent()
    }

    private fun initData() {
        mListApp = arrayListOf()
        // The ViewModel is scoped to the activity, so other fragments of the same activity get the
        // same SharedViewModel instance.
        sharedViewModel = requireActivity().run {
            ViewModelProvider(this).get(SharedViewModel::class.java)
        }
        sharePref = SharePref(requireContext())
        mLockManager = LockManager(requireContext())
        try {
            LoadAllApp().execute()
            // Observing with viewLifecycleOwner drops the observer when the view is destroyed; a
            // fresh MutableLiveData has no value, so nothing fires until something sets one.
            isUpdateListApp.observe(viewLifecycleOwner) { isUpdateListApp ->
                if (isUpdateListApp) {
                    // Each reload needs a new task because an AsyncTask instance can be executed
                    // only once.
                    LoadAllApp().execute()

                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.rvLockedApp).layoutManager =
            LinearLayoutManager(requireContext())
        itemAppAdapter = ItemAppAdapter(requireContext(), mListApp, this)
        requireView().findViewById<RecyclerView>(R.id.rvLockedApp).adapter = itemAppAdapter


        try {
            // The emitted app is ignored and any emission reloads the whole list; if selectedApp
            // already holds a value, it is delivered once the view starts, which gives a second
            // load after the one from initData.
            sharedViewModel.selectedApp.observe(viewLifecycleOwner) { app ->
                LoadAllApp().execute()
            }

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }


    private fun handleEvent() {
        itemAppAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // notifyDataSetChanged calls onChanged, so the empty-state check follows every
                // reload and every removal.
                showNoFoundApp()
            }
        })
    }

    private fun showNoFoundApp() {
        if (requireView().findViewById<LinearLayout>(R.id.lnNotFound) != null &&
            requireView().findViewById<RecyclerView>(R.id.rvLockedApp) != null
        ) {
            // For example, tapping the last remaining app empties mListApp, so the not-found
            // layout appears and the list is hidden.
            if (mListApp.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.lnNotFound).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.lnNotFound).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.VISIBLE
            }
        }
    }


    override fun onItemClick(app: App, position: Int) {

        Utils.setTrackEvent(
            requireContext(),
            "event_click_unlock_current_app",
            "event_click_unlock_current_app"
        )

        // The row is removed and the adapter refreshed before the lock flag is flipped and
        // persisted.
        mListApp.remove(app)
        itemAppAdapter.notifyDataSetChanged()
        // The flag is toggled rather than set, and the toggled value is what LockManager stores
        // for this package.
        app.isLocked = !app.isLocked


        mLockManager.updateLockStatus(app.packageName, app.isLocked)
        // If this app is the one stored under LAST_PACKAGE_LOCKED, that key is reset to an empty
        // string so it no longer names the app.
        if (sharePref.getValueString("LAST_PACKAGE_LOCKED").equals(app.packageName)) {
            sharePref.setValueString("LAST_PACKAGE_LOCKED", "")
        }
        // Other observers of the shared ViewModel learn about the removal through setRemovedApp.
        sharedViewModel.setRemovedApp(app)

    }


    @SuppressLint("StaticFieldLeak")
    inner class LoadAllApp : AsyncTask<Void, Void, Void>() {
        /**
         * Each task collects into its own list, so results from different runs do not mix before
         * onPostExecute replaces mListApp.
         */
        private val lockedApps = ArrayList<App>()

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
            super.onPreExecute()

        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Void?): Void? {
            // The fetch goes into this task's own list off the main thread; mListApp, which the
            // adapter reads, is only touched in onPostExecute.
            lockedApps.addAll(mLockManager.getLockedApp())
            Log.d("112212", lockedApps.size.toString())

            return null
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Clearing and refilling happen on the main thread together with the notification,
            // so each run replaces the list instead of appending.
            mListApp.clear()
            mListApp.addAll(lockedApps)
            itemAppAdapter.notifyDataSetChanged()

        }
    }

    companion object {
        @JvmStatic
        fun newInstance(isUpdateListApp: MutableLiveData<Boolean>) =
            LockedAppFragment(isUpdateListApp)
    }
}

/*
 * Lists every app from appDao in a three-column grid, where taps select apps through AppAdapter.
 * The host must be ConcernAppActivity, which receives the selection count after each tap and after
 * each search merge. lockAppView merges packages picked in search into the adapter's selection.
 * lockListApp then writes the selection to the database as locked; nothing is stored before that
 * call.
 */
package com.cyrivia.applock.screen.applock.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.AppAdapter
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.utils.RemoteConfig
import unnamed.appDao

/**
 * The first-session pick list: taps select apps (capped by remote config) and lockListApp locks
 * the selection.
 */
class AllAppFragment : Fragment() {
    /**
     * Assigned in onViewCreated. selectedApps, lockAppView and lockListApp throw
     * UninitializedPropertyAccessException if called before the view exists.
     */
    private lateinit var mAppAdapter: AppAdapter

    val selectedApps: Int
        get() = mAppAdapter.mSelectedApps.size

    companion object {
        @JvmStatic
        fun newInstance() = AllAppFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_all_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAppAdapter = AppAdapter(requireContext(), appDao.getAllApp(), object : OnItemAppListener {
            // The cast throws ClassCastException if this fragment is hosted by any other activity.
            override fun onItemClick(app: App, position: Int) {
                (activity as ConcernAppActivity).setTextLock(selectedApps)
            }
        })
        view.findViewById<RecyclerView>(R.id.rvApp).apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = mAppAdapter
        }
    }

    /**
     * Selects the apps picked in search, within the same cap as a tap.
     */
    fun lockAppView(packageNames: ArrayList<String>) {
        // Apps already selected are filtered out, so none is added twice. The cap is checked per
        // item: with a cap of 5, 3 selected and 4 new matches, the first 2 are added and the other
        // 2 skipped.
        mAppAdapter.mApps.filter { it.packageName in packageNames && it !in mAppAdapter.mSelectedApps }
            .forEach {
                if (selectedApps < RemoteConfig.numberOfAppLockInFirstSession) mAppAdapter.mSelectedApps.add(it)
            }
        // A full refresh, since any number of cells may have changed.
        mAppAdapter.notifyDataSetChanged()
        (activity as ConcernAppActivity).setTextLock(selectedApps)
    }

    fun lockListApp() {
        // Each selected app is saved separately, and the selection is not cleared afterwards.
        mAppAdapter.mSelectedApps.forEach {
            it.isLocked = true
            appDao.update(it)
        }
    }
}

/*
 * Lists themes stored in the local ThemeDatabase in a three-column grid and opens
 * ApplyStyleActivity for a tapped theme through ThemeActivity's ad flow. The grid is rebuilt from
 * a fresh query when the view is created and again on each resume. Each rebuild uses a new adapter
 * over the returned rows.
 */
package com.cyrivia.applock.screen.theme.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ThemeAdapter
import com.cyrivia.applock.callback.OnItemThemeListener
import com.cyrivia.applock.database.db.ThemeDatabase
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.screen.applystyle.ApplyStyleActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.utils.Utils
import kotlin.jvm.JvmStatic

class InstalledFragment : Fragment(), OnItemThemeListener {

    /**
     * Replaced each time a query completes; it stays null until the first query finishes.
     */
    private var mItemThemeAdapter: ThemeAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_installed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {

    }

    private fun initView() {
        // The query runs off the main thread, and the grid is built only once results arrive, so
        // no adapter exists before then. It runs in the view's scope, so it ends with the view.
        viewLifecycleOwner.lifecycleScope.executeAsyncTask(onPreExecute = {

        }, doInBackground = {
            return@executeAsyncTask ThemeDatabase.getInstance(requireContext()).themeDao()
                .getAllThemes()
        }, onPostExecute = {
            requireView().findViewById<RecyclerView>(R.id.rvTheme).layoutManager =
                GridLayoutManager(requireContext(), 3)
            mItemThemeAdapter = ThemeAdapter(requireContext(), it, this)

            requireView().findViewById<RecyclerView>(R.id.rvTheme).adapter = mItemThemeAdapter
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-runs the database query and replaces the adapter, so themes added while this page was
        // hidden appear on return.
        initView()
    }

    private fun handleEvent() {

    }

    override fun onItemClick(theme: Theme, position: Int) {
        // Unlike the featured page, the event name carries no theme id, and the intent has no
        // download or premium flags.
        Utils.setTrackEvent(requireContext(), "event_click_item_theme")
        val intent = Intent(requireContext(), ApplyStyleActivity::class.java)
        intent.putExtra("THEME", theme )
        // Outside ThemeActivity the tap only records the event.
        if (context is ThemeActivity) {
            (context as ThemeActivity).showIntersAds(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): InstalledFragment {
            return InstalledFragment()
        }
    }
}

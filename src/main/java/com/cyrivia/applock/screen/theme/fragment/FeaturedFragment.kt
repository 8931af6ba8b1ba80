/*
 * Shows themes from RemoteConfig in a three-column grid and sends a tapped theme to
 * ApplyStyleActivity through the host activity's ad flow. initData must run before initView
 * because the adapter is built over mThemes. loadData then refills that same list in place and
 * notifies the adapter, both when the view is created and on each resume.
 */
package com.cyrivia.applock.screen.theme.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ThemeAdapter
import com.cyrivia.applock.callback.OnItemThemeListener
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.screen.applystyle.ApplyStyleActivity
import com.cyrivia.applock.screen.theme.ThemeActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Utils
import kotlin.jvm.JvmStatic

class FeaturedFragment : Fragment(), OnItemThemeListener {
    private var mThemeAdapter: ThemeAdapter? = null
    /**
     * Created empty in initData and handed to the adapter, so loadData changes its contents in
     * place rather than assigning a new list.
     */
    private lateinit var mThemes: ArrayList<Theme>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_featured, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        mThemes = arrayListOf()
    }

    private fun loadData() {
        mThemes.clear()
        mThemes.addAll(RemoteConfig.themes)
        // Reverses the remote order so the last configured theme appears first, e.g. A, B, C is
        // shown as C, B, A.
        mThemes.reverse()
        mThemeAdapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvTheme).layoutManager =
            GridLayoutManager(requireContext(), 3)
        // Keeps up to 61 off-screen item views cached instead of rebinding them when they scroll
        // back.
        requireView().findViewById<RecyclerView>(R.id.rvTheme).setItemViewCacheSize(61)
        mThemeAdapter = ThemeAdapter(requireContext(), mThemes, this , true)
        requireView().findViewById<RecyclerView>(R.id.rvTheme).adapter = mThemeAdapter
        // Always called with true here, so the grid is visible and the no-internet layout is
        // hidden.
        updateViewIfHaveInternet(true)
        loadData()
    }

    private fun updateViewIfHaveInternet(available: Boolean) {
        Log.d("1223232323" , "okee"+(requireView().findViewById<RecyclerView>(R.id.rvTheme) != null).toString() + "  " + (requireView().findViewById<LinearLayout>(R.id.layoutNoInternet) != null).toString())
        if (!available) {
            requireView().findViewById<RecyclerView>(R.id.rvTheme).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutNoInternet).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvTheme).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutNoInternet).visibility =
                View.GONE
        }
    }

    private fun handleEvent() {

    }

    override fun onItemClick(theme: Theme, position: Int) {
        // The event name ends with the theme id, giving one event name per theme.
        Utils.setTrackEvent(requireContext(), "event_click_item_theme_" + theme.id)
        val intent = Intent(requireContext(), ApplyStyleActivity::class.java)
        intent.putExtra("THEME", theme)
        intent.putExtra("IS_DOWNLOAD_THEME", true)
        // The premium flag is set only for a premium theme when the user has not upgraded;
        // upgraded users open it like a free theme.
        if (theme.isPremium && !BillingHelper.isUpgraded) {
            intent.putExtra("IS_THEME_PREMIUM", true)
        }
        // Outside ThemeActivity a tap records the event but opens nothing.
        if (context is ThemeActivity) {
            (context as ThemeActivity).showIntersAds(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): FeaturedFragment {
            return FeaturedFragment()
        }
    }
}

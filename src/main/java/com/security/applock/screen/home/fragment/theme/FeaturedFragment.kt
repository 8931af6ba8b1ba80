/*
 * Fills a three-column grid with a generated set of remote themes and opens ApplyStyleActivity for
 * the theme the user taps. The background step of executeAsyncTask builds the themes from a
 * numeric id range, giving each a banner URL formed from its id, and they are then copied into
 * mThemes, the list the adapter holds. initView builds the layout manager and adapter and makes
 * the grid visible. A tap packs the theme's banner, id and color into an Intent that goes to
 * HomeActivity.loadAds when the host is a HomeActivity.
 */
package com.security.applock.screen.home.fragment.theme

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.security.applock.R
import com.security.applock.adapter.ItemThemeAdapter
import com.security.applock.callback.OnItemThemeListener
import com.security.applock.database.model.Theme
import com.security.applock.extension.executeAsyncTask
import com.security.applock.screen.applystyle.ApplyStyleActivity
import com.security.applock.screen.home.HomeActivity
import com.security.applock.utils.Constants
import com.security.applock.utils.Utils

class FeaturedFragment : Fragment(), OnItemThemeListener {
    private lateinit var mItemThemeAdapter: ItemThemeAdapter
    /**
     * Filled in place and never reassigned after initData, so any adapter built on it sees the new
     * themes.
     */
    private lateinit var mThemes: ArrayList<Theme>
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_featured, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
        handleEvent()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initData() {
        try {

            // mThemes is assigned before executeAsyncTask runs, so initView, which passes it to
            // the adapter, finds it initialized.
            mThemes = arrayListOf()
            val themes = ArrayList<Theme>()
            // The first block rebuilds the views, the second fills a local list off the main
            // thread, and the third replaces mThemes with it and refreshes the adapter.
            executeAsyncTask(lifecycleScope, {
                initView()
            }, {
                // Theme ids start at 4
                for (i in 4..((Constants.NUMBER_OF_THEME) + 4)) {
                    val id = i.toInt()
                    themes.add(
                        Theme(
                            id,
                            "https://themes.example/assets/theme/theme$id/banner_theme_${id}.png"
                        )
                    )
                }
            }, {
                mThemes.clear()
                mThemes.addAll(themes)
                // The adapter refreshed here is the one initView created last, which is the one
                // attached to rvTheme.
                mItemThemeAdapter.notifyDataSetChanged()

            })


        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    private fun initView() {

        requireView().findViewById<RecyclerView>(R.id.rvTheme).layoutManager =
            GridLayoutManager(requireContext(), 3)

        mItemThemeAdapter = ItemThemeAdapter(requireContext(), mThemes, this)

        requireView().findViewById<RecyclerView>(R.id.rvTheme).adapter = mItemThemeAdapter

       // Passing true keeps the grid visible and the no-internet layout hidden.
       updateViewIfHaveInternet(true)

    }

    private fun updateViewIfHaveInternet(haveInternet: Boolean) {
        Log.d("1223232323", "okee" + "${requireView().findViewById<RecyclerView>(R.id.rvTheme) != null}  ${requireView().findViewById<LinearLayout>(R.id.layoutNoInternet)!=null}")
        // False hides the grid and shows layoutNoInternet; true does the reverse.
        if (!haveInternet) {
            requireView().findViewById<RecyclerView>(R.id.rvTheme).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutNoInternet).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvTheme).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutNoInternet).visibility = View.GONE
        }
    }

    private fun handleEvent() {

    }

    override fun onItemClick(theme: Theme) {
        Utils.setTrackEvent(requireContext(), "event_click_item_theme", "event_click_item_theme")

        Intent(requireContext(), ApplyStyleActivity::class.java).apply {
            putExtra("URL_BANNER", theme.urlBanner)
            putExtra("ID", theme.id)
            putExtra("COLOR", theme.contentColor)
            // Marks the theme as one to download, an extra that the Intent in InstalledFragment
            // does not set.
            putExtra("IS_DOWNLOAD_THEME", true)
            // Only a HomeActivity host receives the Intent, through loadAds; for any other host
            // nothing more is done with it.
            when (requireContext()) {
                is HomeActivity -> {
                    (requireContext() as HomeActivity).loadAds(intent = this)
                }
            }

        }


    }

    companion object {
        @JvmStatic
        fun newInstance() =
            FeaturedFragment().apply {

            }
    }


}

/*
 * Shows the themes already held in BaseActivity.mLocalThemes in a three-column grid and opens
 * ApplyStyleActivity for the theme the user taps. initData copies the shared list into mThemes
 * before initView hands that copy to the adapter, so the grid shows the themes present when the
 * view was created. A tap sends the theme's banner URL, id and color in an Intent to
 * HomeActivity.loadAds when the host is a HomeActivity.
 */
package com.security.applock.screen.home.fragment.theme

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.security.applock.R
import com.security.applock.adapter.ItemThemeAdapter
import com.security.applock.callback.OnItemThemeListener
import com.security.applock.database.model.Theme
import com.security.applock.screen.BaseActivity
import com.security.applock.screen.applystyle.ApplyStyleActivity
import com.security.applock.screen.home.HomeActivity
import com.security.applock.utils.Utils

class InstalledFragment : Fragment(), OnItemThemeListener {
    private lateinit var mItemThemeAdapter: ItemThemeAdapter
    private lateinit var mThemes: ArrayList<Theme>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_installed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView(view)
        handleEvent()
    }

    private fun initData() {
        try {

            // The empty list is created before the copy, so if reading mLocalThemes throws, the
            // catch leaves mThemes empty but initialized and initView still works.
            mThemes = arrayListOf()
            // addAll copies the elements into this fragment's own list, so later changes to
            // mLocalThemes do not appear here until the view is created again.
            mThemes.addAll(BaseActivity.mLocalThemes)

        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initView(view: View) {

        requireView().findViewById<RecyclerView>(R.id.rvTheme).layoutManager =
            GridLayoutManager(requireContext(), 3)

        mItemThemeAdapter = ItemThemeAdapter(requireContext(), mThemes, this)

        requireView().findViewById<RecyclerView>(R.id.rvTheme).adapter = mItemThemeAdapter
    }

    private fun handleEvent() {

    }

    override fun onItemClick(theme: Theme) {
        Utils.setTrackEvent(requireContext(), "event_click_item_theme", "event_click_item_theme")

        // Unlike FeaturedFragment, this Intent gets no IS_DOWNLOAD_THEME extra.
        Intent(requireContext(), ApplyStyleActivity::class.java).apply {
            putExtra("URL_BANNER", theme.urlBanner)
            putExtra("ID", theme.id)
            putExtra("COLOR", theme.contentColor)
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
            InstalledFragment()
    }
}

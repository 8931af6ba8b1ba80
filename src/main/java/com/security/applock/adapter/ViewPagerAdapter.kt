/*
 * Two-page pager backed by mFragments and mTitles. Callers must fill each list with at least two
 * entries before the pager asks for pages.
 */
package com.security.applock.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter(fragment: FragmentManager) : FragmentStatePagerAdapter(fragment) {

    var mFragments: ArrayList<Fragment> = ArrayList<Fragment>()
    var mTitles: ArrayList<String> = ArrayList()


    override fun getItem(position: Int): Fragment {
        // Any position other than 0 maps to index 1.
        return if (position == 0) mFragments.get(0) else mFragments.get(1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) mTitles.get(0) else mTitles.get(1)
    }

    override fun getCount(): Int {
        // The count stays at 2 regardless of the list sizes, so extra entries are never shown.
        return 2
    }
}

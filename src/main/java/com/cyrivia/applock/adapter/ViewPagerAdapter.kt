/*
 * Feeds a pager with exactly two pages, taking each fragment and title from parallel lists that
 * must hold at least two entries before the pager asks.
 */
package com.cyrivia.applock.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter(fragment: FragmentManager) :
    FragmentStatePagerAdapter(fragment) {

    var mFragments = ArrayList<Fragment>()
    var mTitles = ArrayList<String>()

    /**
     * Position 0 gets the first fragment; any other index gets the second.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            mFragments[0]
        } else {
            mFragments[1]
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) {
            mTitles[0]
        } else {
            mTitles[1]
        }
    }

    /**
     * Fixed at 2, whatever the lists hold.
     */
    override fun getCount(): Int {
        return 2
    }
}

// Stands in for DslTabLayout's ViewPager2Delegate (com.angcyo.tablayout, not served): keeps the
// tab selection and the ViewPager2 page in step both ways.
package com.angcyo.tablayout.delegate2

import androidx.viewpager2.widget.ViewPager2
import com.angcyo.tablayout.DslTabLayout

object ViewPager2Delegate {
    fun install(viewPager: ViewPager2, dslTabLayout: DslTabLayout) {
        dslTabLayout.onTabSelected = { viewPager.currentItem = it }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                dslTabLayout.setCurrentItem(position)
            }
        })
        dslTabLayout.setCurrentItem(viewPager.currentItem)
    }
}

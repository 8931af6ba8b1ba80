/*
 * Shows a read-only preview of the lock screen in a chosen color: the layout holds both a number
 * pad and a pattern view, and the Settings flags decide which one is visible. The color string
 * arrives through the constructor or newInstance and is kept in a field until initView parses it
 * and passes it to the pad's adapter. Android calls onViewCreated after onCreateView, and it runs
 * initView and then handleEvent, so the views always exist when they are looked up.
 */
package com.cyrivia.applock.screen.applystyle.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.NumberAdapter
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.utils.Settings
import com.cyrivia.applock.widget.PatternLockView

class StyleFragment : Fragment, OnItemNumberListener {
    /**
     * White is the default when the no-argument constructor is used, and any value passed in must
     * be a format Color.parseColor accepts or initView throws.
     */
    private var color = "#FFFFFF"
    private lateinit var mListNumber: ArrayList<String>
    private lateinit var mItemNumberAdapter: NumberAdapter

    constructor() : super()

    /**
     * The color lives only in this field and is not written into fragment arguments, so an
     * instance built through the no-argument constructor shows white.
     */
    constructor(color: String) : this() {
        this.color = color
    }

    companion object {
        @JvmStatic
        fun newInstance(color: String) =
            StyleFragment(color)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_style, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        handleEvent()
    }

    private fun initView() {
        requireView().findViewById<PatternLockView>(R.id.patternLockView).apply {
            // With input turned off the pattern view only displays and cannot be drawn on.
            mInputEnabled = false
        }

        // Each view checks its own flag, so both can show when both flags are set, and neither
        // shows when neither is.
        requireView().findViewById<RecyclerView>(R.id.rvNumber).visibility =
            if (Settings.isPINLock) View.VISIBLE else View.GONE
        requireView().findViewById<PatternLockView>(R.id.patternLockView).visibility =
            if (Settings.isPatternLock) View.VISIBLE else View.GONE

        requireView().findViewById<RecyclerView>(R.id.rvNumber).run {
            // With three columns the twelve labels below form four rows: 1-3, 4-6, 7-9, then
            // RESET, 0, CLEAR.
            layoutManager = GridLayoutManager(requireContext(), 3)
            mListNumber = mutableListOf(
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "RESET",
                "0",
                "CLEAR"
            ).toCollection(ArrayList())

            // The fragment itself is passed as the click listener, and the color string is turned
            // into an int here.
            mItemNumberAdapter = NumberAdapter(
                requireContext(),
                mListNumber,
                this@StyleFragment,
                Color.parseColor(color)
            )
            adapter = mItemNumberAdapter
        }
    }

    private fun handleEvent() {

    }

    override fun onItemNumberClick(position: Int) {

    }
}

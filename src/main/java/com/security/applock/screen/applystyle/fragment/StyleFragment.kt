/*
 * Renders a preview of a lock screen in a given style and color that does not respond to input.
 * For the "PATTERN" style it shows a pattern grid drawn in the chosen color. For any other style
 * it shows a three-column number keypad whose adapter gets the same color. Both views come from
 * one inflated layout, and initView switches which one is visible once the view exists, so
 * lockStyle and color must be set before onViewCreated runs.
 */
package com.security.applock.screen.applystyle.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.andrognito.patternlockview.PatternLockView
import com.security.applock.R
import com.security.applock.adapter.ItemNumberAdapter
import com.security.applock.callback.OnItemNumberListener

/**
 * Any lockStyle other than "PATTERN" shows the keypad. color must be a string that
 * Color.parseColor accepts, such as "#FFFFFF", or the parse throws when the view is built.
 */
class StyleFragment(var lockStyle: String = "PIN_CODE_4_DIGITS", var color: String = "#FFFFFF") : Fragment(),
    OnItemNumberListener {

    private lateinit var mListNumber: ArrayList<String>

    private lateinit var mItemNumberAdapter: ItemNumberAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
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
        // Input is switched off for every style, so the pattern grid only displays and never
        // reports gestures.
        requireView().findViewById<PatternLockView>(R.id.patternLockView).isInputEnabled = false
        if (lockStyle.equals("PATTERN")) {
            requireView().findViewById<RecyclerView>(R.id.rvNumber).visibility = View.GONE
            requireView().findViewById<PatternLockView>(R.id.patternLockView).visibility =
                View.VISIBLE
            requireView().findViewById<PatternLockView>(R.id.patternLockView).normalStateColor = Color.parseColor(color)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvNumber).visibility = View.VISIBLE
            requireView().findViewById<PatternLockView>(R.id.patternLockView).visibility =
                View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.rvNumber).layoutManager =
            GridLayoutManager(requireContext(), 3)

        // These twelve keys fill the three-column grid as four rows, with RESET and CLEAR on
        // either side of "0" in the bottom row.
        mListNumber =
            arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "RESET", "0", "CLEAR").toList() as ArrayList<String>

        mItemNumberAdapter = ItemNumberAdapter(requireContext(), mListNumber, this, Color.parseColor(color))

        requireView().findViewById<RecyclerView>(R.id.rvNumber).adapter = mItemNumberAdapter
    }

    private fun handleEvent() {

    }

    override fun onItemNumberClick(position: Int) {

    }
}

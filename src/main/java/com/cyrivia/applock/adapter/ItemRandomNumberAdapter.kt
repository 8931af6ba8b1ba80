/*
 * Shows a list of number cells, fading in any entry flagged isSelected over 500 ms. When a fade
 * ends, the adapter-wide mCount is increased and passed to OnItemNumberListener, so the listener
 * receives a running total of completed fades across all cells. Unselected cells get the button
 * background color instead.
 */
package com.cyrivia.applock.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.database.model.Number

class ItemRandomNumberAdapter(
    var context: Context,
    var mListNumber: List<Number>,
    var mOnItemNumberListener: OnItemNumberListener
) : RecyclerView.Adapter<ItemRandomNumberAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Never reset here, so it keeps counting across rebinds and list changes for the life of the
     * adapter.
     */
    var mCount = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.layout_item_ramdom_number, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val itemView = holder.itemView
        val data = mListNumber[position]

        if (data.isSelected) {
            val animation = AlphaAnimation(0f, 1f).apply {
                duration = 500
                repeatMode = Animation.RESTART
            }
            // Drops any fade still running on a reused holder before starting the new one.
            itemView.findViewById<TextView>(R.id.tvNumber).clearAnimation()
            itemView.findViewById<TextView>(R.id.tvNumber).startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // Each finished fade adds one, so two selected cells finishing in turn report
                    // 1 and then 2.
                    mCount++
                    mOnItemNumberListener.onItemNumberClick(mCount)
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            // Clears the flag after starting, so a later rebind of this position takes the else
            // branch and does not play the fade or count it again.
            data.isSelected = !data.isSelected
        } else {
            itemView.findViewById<TextView>(R.id.tvNumber).setBackgroundColor(ContextCompat.getColor(context, R.color.color_btn_number))
        }

        itemView.findViewById<TextView>(R.id.tvNumber).text = data.number
    }

    override fun getItemCount(): Int {
        return mListNumber.size
    }
}

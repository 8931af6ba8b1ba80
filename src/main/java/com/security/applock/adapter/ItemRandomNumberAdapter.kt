/*
 * Binds a list of Number items to rows that show each item's number text. Items flagged as
 * selected get a half-second fade-in on their text view. Each finished fade bumps the adapter-wide
 * mCount and hands the new value to the listener. The selected flag is cleared while binding, so a
 * later rebind of that item shows the plain button color instead of fading again. mCount is not
 * reset here.
 */
package com.security.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.security.applock.R
import com.security.applock.callback.OnItemNumberListener
import com.security.applock.database.model.Number
import kotlinx.android.synthetic.main.layout_item_ramdom_number.view.*

class ItemRandomNumberAdapter(
    var context: Context,
    var mListNumber: List<Number>,
    var mOnItemNumberListener: OnItemNumberListener
) : RecyclerView.Adapter<ItemRandomNumberAdapter.MyViewHolder>() {

    // Number of highlight animations that have finished so far
    var mCount = 0

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_ramdom_number, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val view = holder.itemView
        val number = mListNumber[position]
        if (number.isSelected) {
            val alphaAnimation = AlphaAnimation(0F, 1F)
            alphaAnimation.duration = 500
            alphaAnimation.repeatMode = Animation.RESTART
            // Stops any animation still running on a recycled text view before the new fade
            // starts.
            view.tvNumber.clearAnimation()
            view.tvNumber.startAnimation(alphaAnimation)
            alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }
                override fun onAnimationEnd(animation: Animation?) {
                    // With three selected items whose fades all finish, the listener receives 1,
                    // then 2, then 3.
                    mCount++
                    mOnItemNumberListener.onItemNumberClick(mCount)
                }
                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            // Flipping the flag to false means the next bind of this item takes the else branch
            // and does not fade again.
            number.isSelected = !number.isSelected

        } else {
            // Only unselected items get the button color set here; a selected item's background is
            // left as the layout or a recycled view had it.
            view.tvNumber.setBackgroundColor(ContextCompat.getColor(context, R.color.color_btn_number))
        }
        view.tvNumber.text = number.number

    }

    override fun getItemCount(): Int {
        return mListNumber.size
    }
}

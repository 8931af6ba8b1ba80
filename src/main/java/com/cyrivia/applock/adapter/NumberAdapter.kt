/*
 * Shows each string of mListNumber as a cell of a keypad-style grid and reports taps by position
 * to an optional listener. Positions 9 and 11 are icon keys, reset and delete, and every other
 * position shows its string over a background that Glide loads. The isShowBtnReset flag decides
 * whether the reset key at position 9 is drawn at all. Every view field is set again on each bind,
 * because holders are reused across positions.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemNumberListener

class NumberAdapter(
    var context: Context,
    var mListNumber: ArrayList<String>,
    var mOnItemNumberListener: OnItemNumberListener? = null,
    var buttonColor: Int = Color.WHITE
) : RecyclerView.Adapter<NumberAdapter.MyViewHolder>() {

    /**
     * Read only in onBindViewHolder, so a change appears only once position 9 is bound again; when
     * false, that cell keeps its slot but shows no icon and no background.
     */
    var isShowBtnReset = false

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_item_number, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val number = mListNumber[position]

        // Icon keys hide the number text and show the icon; in a 12-item list, index 10 is still a
        // text key.
        if (position == 9 || position == 11) {
            itemView.findViewById<ImageView>(R.id.ivOption).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.GONE

            // Clearing the background with 0 empties the cell without removing it from the grid.
            if (!isShowBtnReset && position == 9) {
                itemView.findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.bgItemNumber).setBackgroundResource(0)
            } else {
                // A shown key takes its background back, which a reused holder may have lost.
                itemView.findViewById<ConstraintLayout>(R.id.bgItemNumber).setBackgroundResource(R.drawable.bg_number)
            }

            // Position 9 always takes the reset icon and 11 the delete icon, even when 9 is
            // hidden.
            if (position == 9) {
                itemView.findViewById<ImageView>(R.id.ivOption).setImageResource(R.drawable.ic_reset)
            } else {
                itemView.findViewById<ImageView>(R.id.ivOption).setImageResource(R.drawable.ic_delete)
            }
        } else {
            // Text keys hide the icon again, since a reused holder may have last shown position 9
            // or 11.
            itemView.findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.VISIBLE

            // The loading placeholder stays until Glide delivers the drawable; a failed load falls
            // back to the same background.
            Glide.with(itemView.context).load(R.drawable.bg_number)
                .placeholder(R.drawable.loading)
                .error(R.drawable.bg_number).into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        itemView.findViewById<ConstraintLayout>(R.id.bgItemNumber).background = resource
                    }

                    // Left empty, so a cleared load leaves the last background in place.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }

        // Set for every position, including the icon keys where the text is hidden.
        itemView.findViewById<TextView>(R.id.tvNumber).text = number

        // Reports the position captured at bind; with no listener the tap does nothing.
        itemView.findViewById<ConstraintLayout>(R.id.bgItemNumber).setOnClickListener {
            mOnItemNumberListener?.onItemNumberClick(position)
        }
    }

    override fun getItemCount(): Int {
        return mListNumber.size
    }
}

/*
 * Renders a keypad grid from mListNumber, where each entry is a key label and positions 9 and 11
 * are icon keys instead of digits. onBindViewHolder chooses per position between an icon key and a
 * text key, and loads the background of text keys through Glide. Every tap reaches the
 * OnItemNumberListener as a bare position. isShowBtnReset is read only while binding, so a change
 * to it shows once the affected row is rebound.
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

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemNumberListener

private val View.ivOption: ImageView get() = findViewById(R.id.ivOption)
private val View.tvNumber: TextView get() = findViewById(R.id.tvNumber)
private val View.bgItemNumber: View get() = findViewById(R.id.bgItemNumber)

class ItemNumberAdapter(
    var context: Context,
    var mListNumber: ArrayList<String>,
    var mOnItemNumberListener: OnItemNumberListener,
    var buttonColor : Int = Color.WHITE
 ) : RecyclerView.Adapter<ItemNumberAdapter.MyViewHolder>() {

    // When false, position 9 shows no icon and no key background.
    var isShowBtnReset: Boolean = false

    inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_number, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val number = mListNumber[position]

        // Positions 9 and 11 hold the reset and delete keys instead of a digit
        if (position == 9 || position == 11) {
            itemView.ivOption.visibility = View.VISIBLE
            itemView.tvNumber.visibility = View.GONE

            // For example, with isShowBtnReset false, position 9 ends up with a hidden icon and no
            // background. Position 11 always gets bg_number and the delete icon.
            if (!isShowBtnReset && position == 9) {
                itemView.ivOption.visibility = View.GONE
                itemView.bgItemNumber.setBackgroundResource(0)
            } else itemView.bgItemNumber.setBackgroundResource(R.drawable.bg_number)
            if (position == 9) {
                itemView.ivOption.setImageResource(R.drawable.ic_reset)
            } else itemView.ivOption.setImageResource(R.drawable.ic_delete)
        } else {
            itemView.ivOption.visibility = View.GONE
            itemView.tvNumber.visibility = View.VISIBLE

            // The background is applied later, when Glide delivers the drawable, and the empty
            // onLoadCleared leaves the last background in place.
            Glide.with(itemView.context)
                .load(R.drawable.bg_number)
                .placeholder(R.drawable.loading)
                .error(R.drawable.bg_number)
                .into(object : CustomTarget<Drawable?>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable?>?
                    ) {
                        itemView.bgItemNumber.background = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
        // The text is set for every position, including the icon keys, where tvNumber is hidden.
        itemView.tvNumber.text = number
        // The listener sits on the background view and passes only the position, so the caller has
        // to map it back to a key.
        itemView.bgItemNumber.setOnClickListener {
            mOnItemNumberListener.onItemNumberClick(position)
        }
    }

    override fun getItemCount(): Int {
        return mListNumber.size
    }
}

/*
 * RecyclerView adapter for a numeric keypad whose labels come from mListNumber, tinting every key
 * with buttonColor. Positions 9 and 11 are drawn as icon keys, reset and delete, instead of text,
 * and isShowBtnReset can hide the reset key. Every key reports its position, not its label, to
 * OnItemNumberListener, so the listener decides what each index means.
 */
package com.security.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.security.applock.R
import com.security.applock.callback.OnItemNumberListener

import java.util.ArrayList

class ItemNumberAdapter(var context: Context, var mListNumber: ArrayList<String>, var mOnItemNumberListener: OnItemNumberListener, var buttonColor: Int):
    RecyclerView.Adapter<ItemNumberAdapter.MyViewHolder>() {
    /**
     * Read only during binding, so a change shows after the rows are rebound, for example after
     * notifyDataSetChanged.
     */
    var isShowBtnReset = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_number, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.itemView.apply {

            val number = mListNumber[position]
            when(position) {
                // Example with a 12-entry list: positions 0 to 8 and 10 show text, 9 shows the
                // reset icon and 11 the delete icon, and the label text at 9 and 11 is still set
                // but hidden.
                9, 11 -> {
                    findViewById<ImageView>(R.id.ivOption).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
                    // Hiding the reset key leaves its cell in place, since only the icon goes
                    // GONE, and the click listener on btnNumber stays attached.
                    if (!isShowBtnReset && position == 9) {
                        findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
                    }
                    if (position == 9) {
                        findViewById<ImageView>(R.id.ivOption).setImageResource(R.drawable.ic_reset)
                    } else {
                        findViewById<ImageView>(R.id.ivOption).setImageResource(R.drawable.ic_delete)
                    }

                }
                else -> {
                    // Both visibilities are set here too, because a recycled holder may come from
                    // position 9 or 11 with its text hidden.
                    findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
                    findViewById<TextView>(R.id.tvNumber).visibility = View.VISIBLE

                }
            }
            findViewById<ImageView>(R.id.ivOption).setColorFilter(buttonColor)
            findViewById<TextView>(R.id.tvNumber).text = number
            findViewById<TextView>(R.id.tvNumber).setTextColor(buttonColor)


            // The callback carries the position, so a list in a different order changes which key
            // means what.
            findViewById<FrameLayout>(R.id.btnNumber).setOnClickListener {
                mOnItemNumberListener.onItemNumberClick(position)
            }


        }


    }




    override fun getItemCount(): Int {
        return mListNumber.size
    }

    inner class MyViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

    }
}

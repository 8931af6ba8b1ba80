/*
 * RecyclerView adapter that inflates layout_item_intro for each slide and loads the slide's image
 * into its ivIntro view with Glide. The item count follows the list it is given.
 */
package com.cyrivia.applock.screen.intro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.applock.R

class IntroViewPager(val context: Context, private val introSlides: List<Intro>) :
    RecyclerView.Adapter<IntroViewPager.MyViewHolder>() {


    class MyViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        /**
         * attachToRoot is false because RecyclerView attaches the item view itself
         */
        var view = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_item_intro,
            parent,
            false
        )
        return MyViewHolder(view)
    }


    // put the slide's image into the item view; the last slide is center-cropped
    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {

        // position comes from RecyclerView and stays below getItemCount, so the lookup stays
        // within the list
        val currentItem = introSlides[position]
        holder.itemView.apply {
            // the crop is tied to the fixed index 2, not to introSlides.size - 1
            if (position == 2) {
                Glide.with(this.context)
                    .load(currentItem.image)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.ivIntro))
            } else {
                Glide.with(this.context)
                    .load(currentItem.image)
                    .into(findViewById<ImageView>(R.id.ivIntro))
            }

        }
    }

    // function to return the size of the list
    override fun getItemCount(): Int {
        return introSlides.size
    }
}

/*
 * RecyclerView adapter that shows a list of images, loading each path string from mListImages into
 * the row's ivItemTheme view through Glide. getItemCount reads mListImages.size on each call, so
 * replacing or editing the list shows up once the adapter is notified.
 */
package com.security.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.security.applock.R

import java.util.ArrayList

class ItemImageAdapter(var context: Context, var mListImages: ArrayList<String>): RecyclerView.Adapter<ItemImageAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_theme, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.itemView.apply {
            val path = mListImages[position]
            // Glide takes the path string as its model and loads into the view with no placeholder
            // or error drawable.
            Glide.with(context).load(path).into(findViewById<ImageView>(R.id.ivItemTheme))

            setOnClickListener {

            }

        }


    }


    override fun getItemCount(): Int {
        return mListImages.size
    }

    inner class MyViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

    }
}

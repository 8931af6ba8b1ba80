/*
 * Shows a list of image files in a RecyclerView: each row loads its file through Glide into an
 * image view, shows the file's last-modified time, and reports taps to the listener by row
 * position. The adapter reads mListImages directly on every bind, so changes to that list show
 * only after RecyclerView is told to rebind.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemNumberListener
import com.cyrivia.applock.extension.toDateTime

import java.io.File

/**
 * Each access runs findViewById on the row again; the result is not cached.
 */
private val View.ivItemTheme: ImageView get() = findViewById(R.id.ivItemTheme)
private val View.tvDateTime: TextView get() = findViewById(R.id.tvDateTime)

class ImageIntruderAdapter(
    var context: Context,
    var mListImages: ArrayList<File>,
    var onItemNumberListener: OnItemNumberListener
) :
    RecyclerView.Adapter<ImageIntruderAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_item_intruder_image, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        with(holder.itemView) {
            // The position must be within mListImages, which getItemCount guarantees only while
            // the list matches what RecyclerView was last told.
            val image = mListImages[position]
            // The loading drawable shows until the decode finishes; the empty-photo drawable
            // replaces it if the file cannot be loaded.
            Glide.with(context)
                .load(image.path)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_empty_photo)
                .into(ivItemTheme)

            // File.lastModified gives milliseconds since the epoch, or 0 if the file no longer
            // exists.
            tvDateTime.text = image.lastModified().toDateTime()
            setOnClickListener {
                // The position is fixed when the row is bound, so it stays right only while rows
                // are rebound after the list changes.
                onItemNumberListener.onItemNumberClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return mListImages.size
    }
}

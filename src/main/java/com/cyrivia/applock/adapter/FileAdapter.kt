/*
 * Shows files as a selectable grid, loading each thumbnail with Glide and, in video mode, a
 * duration label. mSelectedFiles holds the current selection: a row tap toggles a file in it, and
 * a badge tap removes a selected file or asks for a preview of an unselected one. After each
 * selection change the listener receives the whole selection list and the row is rebound.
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
import com.cyrivia.applock.callback.OnItemFileListener
import java.io.File

class FileAdapter(
    private var context: Context,
    private var mFiles: ArrayList<File>,
    private var onItemImageListener: OnItemFileListener,
    var mIsVideo: Boolean = false,
) :
    RecyclerView.Adapter<FileAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    val mSelectedFiles: ArrayList<File> = ArrayList<File>()
    /**
     * Read by row position, so entry i must be the duration of mFiles[i].
     */
    var mDurationList : ArrayList<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_file, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView

        val file = mFiles[position]

        Glide.with(itemView.context).load(file)
            .placeholder(R.drawable.loading)
            .error(R.drawable.ic_logo_app_lock)
            .into(itemView.findViewById(R.id.ivProfile))

        // Durations appear only in video mode once this list has been filled; otherwise the label
        // is removed from the layout.
        if (mDurationList.isNotEmpty() && mIsVideo) {
            itemView.findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvDuration).text = mDurationList[position]
        } else {
            itemView.findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
        }


        // The badge icon shows whether this file is in the selection.
        if (mSelectedFiles.contains(file)) {
            itemView.findViewById<ImageView>(R.id.ivSelected).setImageResource(R.drawable.ic_photo_select)
        } else {
            itemView.findViewById<ImageView>(R.id.ivSelected).setImageResource(R.drawable.ic_select_info)
        }


        itemView.findViewById<ImageView>(R.id.ivSelected).setOnClickListener {
            if (mSelectedFiles.contains(file)) {
                mSelectedFiles.remove(mFiles[position])
                notifyItemChanged(position)
                onItemImageListener.onItemClick(mSelectedFiles)
            } else {
                onItemImageListener.onShowPreview(position)
            }
        }

        // Tapping an already selected file unselects it, so repeated taps alternate.
        itemView.setOnClickListener {
            if (!mSelectedFiles.contains(mFiles[position])) {
                mSelectedFiles.add(mFiles[position])
            } else {
                mSelectedFiles.remove(mFiles[position])
            }
            onItemImageListener.onItemClick(mSelectedFiles)
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return mFiles.size
    }
}

/*
 * Shows hidden files described by Backup entries in a grid whose first cell is an add-file tile,
 * so adapter position p maps to mFiles[p - 1]. Each thumbnail is loaded with Glide from the path
 * that HideManager.getOriginalPath returns for the entry's name. Video entries also get a play
 * icon and a duration label. Selection is read from the hosting VaultActivity's list. Row taps
 * reach OnItemFileLockedListener with the adapter position, and preview requests with the list
 * index.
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
import com.cyrivia.applock.callback.OnItemFileLockedListener
import com.cyrivia.applock.extension.getDuration
import com.cyrivia.applock.extension.getMediaDuration
import com.cyrivia.applock.screen.vault.VaultActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.hider.Backup
import com.cyrivia.applock.utils.hider.HideManager
import java.io.File

class FileLockedAdapter(
    private val mContext: Context,
    private val mFiles: ArrayList<Backup>,
    private val onItemFileLockedListener: OnItemFileLockedListener
) : RecyclerView.Adapter<FileLockedAdapter.MyViewHolder>() {

    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_ADD_FILE = 1
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        /**
         * One extra slot for the add-file tile, so an empty list still shows one item.
         */
        return mFiles.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_ADD_FILE
        } else {
            TYPE_NORMAL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Position 0 inflates the add-file layout; all other positions share the file cell layout.
        val resLayout =
            if (viewType == TYPE_ADD_FILE) R.layout.layout_item_add_file else R.layout.layout_item_file
        val view = LayoutInflater.from(mContext).inflate(resLayout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        // The add-file tile binds no data; it only gets the click listener below.
        if (position > 0) {
            val file = mFiles[position - 1]
            val originalPath = HideManager(itemView.context).getOriginalPath(file.name)
            Glide.with(itemView.context).load(originalPath)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_empty_photo)
                .centerCrop()
                .into(itemView.findViewById(R.id.ivProfile))

            itemView.findViewById<ImageView>(R.id.ivVideo).visibility =
                if (file.type == Constants.VIDEO) View.VISIBLE else View.GONE

            itemView.findViewById<TextView>(R.id.tvDuration).visibility =
                if (file.type == Constants.VIDEO) View.VISIBLE else View.GONE

            if (file.type == Constants.VIDEO) {
                // The duration is read from the media file while binding, on the main thread.
                itemView.findViewById<TextView>(R.id.tvDuration).text =
                    File(originalPath).getMediaDuration(itemView.context).getDuration()
            }

            // Selection state lives in the hosting VaultActivity; elsewhere (TrashActivity) nothing
            // is selected.
            val mSelectedFiles = (mContext as? VaultActivity)?.mSelectedFiles ?: arrayListOf()
            if (mSelectedFiles.contains(file)) {
                itemView.findViewById<ImageView>(R.id.ivSelected)
                    .setImageResource(R.drawable.ic_photo_select)
            } else {
                itemView.findViewById<ImageView>(R.id.ivSelected)
                    .setImageResource(R.drawable.ic_select_info)
            }

            // A badge tap on a selected entry removes it from the activity's list; on an
            // unselected one it asks for a preview of mFiles[position - 1].
            itemView.findViewById<ImageView>(R.id.ivSelected).setOnClickListener {
                if (mSelectedFiles.contains(file)) {
                    mSelectedFiles.remove(mFiles[position - 1])
                    notifyItemChanged(position)
                } else {
                    onItemFileLockedListener.onPreview(position - 1)
                }
            }

        }

        // Receives the adapter position: 0 is the add-file tile and n is mFiles[n - 1]. The row is
        // then rebound so its badge shows any selection change the listener made.
        itemView.setOnClickListener {
            onItemFileLockedListener.onItemClick(position)
            notifyItemChanged(position)
        }
    }
}

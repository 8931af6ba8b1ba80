/*
 * Shows a list of App records in a RecyclerView, one layout_item_app row per entry, with a lock or
 * unlock state icon, the app name and the app's installed icon. Each bind reads mApps at the bound
 * position, and tapping a row hands that App and its position to the OnItemAppListener. Because
 * mApps is a public var, a replaced list only appears once the adapter is notified of the change.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.App

/**
 * Each of these properties runs findViewById on every access instead of caching the view.
 */
private val View.ivState: ImageView get() = findViewById(R.id.ivState)
private val View.tvAppName: TextView get() = findViewById(R.id.tvAppName)
private val View.ivIconApp: ImageView get() = findViewById(R.id.ivIconApp)

class ItemAppAdapter(private val context: Context, var mApps: List<App>, private val onItemAppListener: OnItemAppListener) : RecyclerView.Adapter<ItemAppAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_app, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val app = mApps[position]
        if (app.isLocked){
            itemView.ivState.setImageResource(R.drawable.ic_lock_new)
        }else{
            itemView.ivState.setImageResource(R.drawable.ic_unlock_new)
        }
        itemView.tvAppName.isSelected = true
        itemView.tvAppName.text = app.name
        try {
            // An empty packageName gets the loading drawable. A name the PackageManager does not
            // know throws NameNotFoundException, and the catch below shows that same drawable.
            val activityIcon = if (app.packageName != "") {
                context.packageManager.getApplicationIcon(app.packageName)
            } else {
                context.getDrawable(R.drawable.loading)
            }
            itemView.ivIconApp.setImageDrawable(activityIcon)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            itemView.ivIconApp.setImageResource(R.drawable.loading)
        }

        // The lambda captures the position from this bind, so it can be out of date if items move
        // without a rebind.
        itemView.setOnClickListener {
            onItemAppListener.onItemClick(app, position)
        }
    }

    override fun getItemCount(): Int {
        return mApps.size
    }
}

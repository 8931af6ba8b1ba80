/*
 * Shows a preview strip of at most five locked-app icons. The first four slots show each app's
 * installed icon, and the fifth slot shows a more-apps icon instead of a fifth app.
 */
package com.cyrivia.applock.adapter

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.App

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LockedAppAdapter(private val mApps: List<App>) :
    RecyclerView.Adapter<LockedAppAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_app_lock, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val data = mApps[position]
        // Matches the cap in getItemCount, so no position past the fifth slot is ever bound.
        if (position > 4) return
        CoroutineScope(Dispatchers.Main).launch {
            val icon: Drawable?
            try {
                // An empty packageName is checked first and shows the loading drawable even in the
                // fifth slot; otherwise position 4 shows ic_more_app and positions 0 to 3 load the
                // app's own icon.
                icon =
                    if (data.packageName != "") if (position == 4) itemView.context.getDrawable(R.drawable.ic_more_app) else itemView.context.packageManager.getApplicationIcon(
                        data.packageName
                    ) else itemView.context.getDrawable(R.drawable.loading)
                itemView.findViewById<ImageView>(R.id.ivIconApp).setImageDrawable(icon)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        // With eight apps this returns 5: four app icons plus the more-apps slot; with three apps
        // it returns 3.
        return if (mApps.size <= 5) mApps.size else 5
    }
}

/*
 * RecyclerView adapter that lists apps from mApps, showing each one's name, icon and locked or
 * unlocked state, and reports taps to an OnItemAppListener. Each row reads its App from mApps and
 * its icon from AllAppFragment.mIcons at the same position. The two lists therefore have to stay
 * in the same order, and mIcons must hold at least as many entries as mApps.
 */
package com.security.applock.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.security.applock.R
import com.security.applock.callback.OnItemAppListener
import com.security.applock.database.model.App
import com.security.applock.screen.home.fragment.applock.AllAppFragment

import java.util.ArrayList

class ItemAppAdapter(
    var context: Context,
    var mApps: ArrayList<App>,
    var onItemAppListener: OnItemAppListener
) :
    RecyclerView.Adapter<ItemAppAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_app, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.itemView.apply {
            val app = mApps[position]
            val colorAccent = ContextCompat.getColor(context, R.color.color_blue)
            // Locked rows get the lock icon and a locked label in color_blue, and unlocked rows
            // get the unlock icon and a gray tap-to-lock prompt. Both branches set every view they
            // touch, which matters because recycled holders keep the previous row's values.
            if (app.isLocked) {
                findViewById<ImageView>(R.id.ivState).setImageResource(R.drawable.ic_lock)
                findViewById<TextView>(R.id.tvAppState).text =
                    context.getString(R.string.txt_locked2)
                findViewById<TextView>(R.id.tvAppState).setTextColor(colorAccent)
            } else {
                findViewById<ImageView>(R.id.ivState).setImageResource(R.drawable.ic_unlock)
                findViewById<TextView>(R.id.tvAppState).text = context.getString(R.string.txt_tap_to_lock)
                findViewById<TextView>(R.id.tvAppState).setTextColor(ContextCompat.getColor(context, R.color.text_gray_color))
            }
            findViewById<TextView>(R.id.tvAppName).text = app.name
            try {
                // Glide shows the loading drawable while the icon loads and also when it fails.
                val drawableIcon = AllAppFragment.mIcons[position]
                Glide.with(context).load(drawableIcon).placeholder(R.drawable.loading).error(R.drawable.loading).into(findViewById(R.id.ivIconApp))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }


            // The listener receives the bound App and the position captured at bind time; the
            // position is not re-read when the tap happens.
            setOnClickListener {
                onItemAppListener.onItemClick(
                    app, position
                )
            }
        }

    }


    override fun getItemCount(): Int {
        return mApps.size
    }

    inner class MyViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

    }
}

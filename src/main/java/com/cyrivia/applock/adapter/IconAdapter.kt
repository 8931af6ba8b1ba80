/*
 * Binds camouflage icons to grid items, each showing its icon and label. A tap passes the icon,
 * its colour string and its position to the listener.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemIconListener
import com.cyrivia.applock.screen.settings.IconCamouflageActivity

/**
 * Grid of camouflage icons; the row whose icon is the activity's mIconSelected shows the tick.
 */
class IconAdapter(
    private val context: Context,
    private val iconColour: Array<String>,
    private val iconList: ArrayList<Int>,
    private val packageList: List<String>,
    private val onItemIconListener: OnItemIconListener
) : RecyclerView.Adapter<IconAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_icon_camouflage, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val iconId = iconList[position]
        itemView.findViewById<ImageView>(R.id.ivCamouflage).setImageResource(iconId)
        itemView.findViewById<TextView>(R.id.tvName).text = packageList[position]
        // The cast ties this adapter to IconCamouflageActivity as its context; any other context
        // throws ClassCastException.
        itemView.findViewById<ImageView>(R.id.ivSelected).visibility =
            if (iconId == (context as IconCamouflageActivity).mIconSelected) View.VISIBLE else View.GONE
        itemView.setOnClickListener {
            // A click does not move the tick by itself. The tick moves only when items are bound
            // again after mIconSelected changes.
            onItemIconListener.onItemIconClick(iconId, iconColour[position], position)
        }
    }

    override fun getItemCount(): Int {
        // iconList alone sets the count, so iconColour and packageList need at least as many
        // entries or binding throws.
        return iconList.size
    }
}

/*
 * Displays Theme entries as banner tiles that Glide loads from each theme's urlBanner. The tile of
 * the current theme gets a selection mark, and some tiles get a crown. Tapping a tile passes that
 * Theme and its position to the OnItemThemeListener.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemThemeListener
import com.cyrivia.applock.database.model.Theme
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Settings

private val View.ivItemSelected: ImageView get() = findViewById(R.id.ivItemSelected)
private val View.ivCrown: ImageView get() = findViewById(R.id.ivCrown)
private val View.ivItemTheme: ImageView get() = findViewById(R.id.ivItemTheme)

class ItemThemeAdapter(val context: Context,
    private val mThemes: List<Theme> ,
    private val onItemThemeListener: OnItemThemeListener,
    private var isFeatured: Boolean = false
) : RecyclerView.Adapter<ItemThemeAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_theme, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val theme = mThemes[position]

        // This reads Settings.currentThemeId at bind time, so after the current theme changes,
        // rows must be rebound for the mark to move.
        if (theme.id == Settings.currentThemeId) itemView.ivItemSelected.visibility = View.VISIBLE
        else itemView.ivItemSelected.visibility = View.GONE

        // The crown needs an odd position plus both flags. With isFeatured true and the constant
        // on, positions 1 and 3 show it while 0 and 2 do not.
        itemView.ivCrown.visibility =
            if (position % 2 != 0 && isFeatured && Constants.IS_SHOW_PREMIUM_IN_ITEM_THEME) View.VISIBLE else View.GONE

        // loading_theme shows while the banner loads and stays if the load fails.
        Glide.with(context)
            .load(theme.urlBanner)
            .placeholder(R.drawable.loading_theme)
            .error(R.drawable.loading_theme)
            .into(itemView.ivItemTheme)

        itemView.setOnClickListener {
            onItemThemeListener.onItemClick(theme, position)
        }
    }

    override fun getItemCount(): Int {
        return mThemes.size
    }
}

/*
 * Binds each Theme to a tile that shows its banner from urlBanner, loaded by Glide. A tick marks
 * the theme whose id equals Settings.currentThemeId, and a crown marks premium themes, but only
 * when the adapter is featured. A tap passes the theme and its position to the optional listener.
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
import com.cyrivia.applock.utils.Settings

class ThemeAdapter(
    private val context: Context,
    private val mThemes: List<Theme>,
    private val onItemThemeListener: OnItemThemeListener? = null,
    private var isFeatured: Boolean = false
) :
    RecyclerView.Adapter<ThemeAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_item_theme, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val theme = mThemes[position]
        // Settings.currentThemeId is read at bind time, so after it changes the tiles must be
        // rebound to move the tick.
        itemView.findViewById<ImageView>(R.id.ivItemSelected).visibility =
            if (theme.id == Settings.currentThemeId) View.VISIBLE else View.GONE

        // With isFeatured false, no crown shows, whatever isPremium says.
        itemView.findViewById<ImageView>(R.id.ivCrown).visibility =
            if (theme.isPremium && isFeatured) View.VISIBLE else View.GONE

        // The error drawable is the placeholder, so a failed banner looks like one still loading.
        Glide.with(context).load(theme.urlBanner).placeholder(R.drawable.loading_theme)
            .error(R.drawable.loading_theme)
            .into(itemView.findViewById(R.id.ivItemTheme))

        holder.itemView.setOnClickListener {
            onItemThemeListener?.onItemClick(theme, position)
        }
    }

    override fun getItemCount(): Int {
        return mThemes.size
    }
}

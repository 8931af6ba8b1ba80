/*
 * Shows theme banners in a list, loading each image by URL with Glide. The row whose theme id
 * matches the theme saved under "CURRENT_THEME" in SharePref is marked as selected. A click passes
 * the bound Theme to the listener; the adapter never changes the saved theme itself. The checkmark
 * therefore moves only when rows are rebound after the stored value changes.
 */
package com.security.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.security.applock.R
import com.security.applock.callback.OnItemThemeListener
import com.security.applock.database.SharePref
import com.security.applock.database.model.Theme
import kotlinx.android.synthetic.main.layout_item_theme.view.*

class ItemThemeAdapter(
    var context: Context,
    var mThemes: ArrayList<Theme>,
    var onItemThemeListener: OnItemThemeListener
) :
    RecyclerView.Adapter<ItemThemeAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_theme, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val view = holder.itemView
        val theme = mThemes.get(position)
        // The saved theme is read again on every bind rather than cached, so a rebind reflects the
        // latest stored choice.
        var currentTheme = SharePref(context).getCurrentTheme("CURRENT_THEME")
        // If no theme is saved, no row is marked.
        if (currentTheme != null && currentTheme.id == theme.id) {
            view.ivItemSelected.visibility = View.VISIBLE
        } else {
            view.ivItemSelected.visibility = View.GONE
        }
        // loading_theme is shown both while the banner loads and when loading fails.
        Glide.with(context)
            .load(theme.urlBanner)
            .placeholder(R.drawable.loading_theme)
            .error(R.drawable.loading_theme)
            .into(view.ivItemTheme)
        // The click listener is replaced on each bind, so a recycled view always reports the theme
        // it currently shows.
        view.setOnClickListener {
            onItemThemeListener.onItemClick(theme)
        }
    }

    override fun getItemCount(): Int {
        return mThemes.size
    }


}

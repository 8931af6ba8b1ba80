/*
 * Lists languages as flag-and-name rows for selection, choosing the row layout from
 * RemoteConfig.languageMode when holders are created. The checked row comes from the hosting
 * LanguageActivity's mPosCheck, and a click only reports the row's position through
 * OnItemLanguageListener, so the activity must update mPosCheck and rebind for the check to move.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.language.model.Country
import com.cyrivia.applock.utils.RemoteConfig

class LanguageAdapter(
    var context: Context,
    var countries: ArrayList<Country>,
    var onItemLanguageListener: OnItemLanguageListener
) : RecyclerView.Adapter<LanguageAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        /**
         * Mode 2 uses the new layout; any other value falls back to the original one.
         */
        val layoutId = if (RemoteConfig.languageMode == 2) R.layout.layout_item_language_new else R.layout.layout_item_language
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val data = countries[position]
        val icon = data.icon
        val name = data.name
        itemView.findViewById<TextView>(R.id.txtNameCountry).text = name
        itemView.findViewById<ImageView>(R.id.imgIconFlag).setImageResource(icon)

        // Outside LanguageActivity, the radio button and highlight keep whatever state the reused
        // view last had.
        if (itemView.context is LanguageActivity) {
            itemView.findViewById<RadioButton>(R.id.rbCheck).isChecked =
                (itemView.context as LanguageActivity).mPosCheck == position
            // The row highlight is used only in mode 1, on top of the radio check shown in every
            // mode.
            itemView.findViewById<RelativeLayout>(R.id.layoutItemLanguage).isSelected =
                (itemView.context as LanguageActivity).mPosCheck == position && RemoteConfig.languageMode == 1

        }

        itemView.setOnClickListener {
            onItemLanguageListener.onItemLanguageClick(
                position
            )
        }
    }

    override fun getItemCount() = countries.size

    interface OnItemLanguageListener {
        fun onItemLanguageClick(position: Int)
    }
}

/*
 * Shows app-guide groups, each row holding a type title, a select-all button and a three-column
 * nested grid of that group's apps built by ItemAppGuideAdapter. The selected set is read from the
 * hosting AppLockGuideActivity's mListAppGuideSelected, and both the nested grid and the
 * select-all button report through the same OnItemAppListener, which owns any change to that set.
 * All nested grids share one RecycledViewPool, so app cells scrolled out of one group can be
 * reused by another.
 */
package com.cyrivia.applock.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.AppGuide
import com.cyrivia.applock.screen.applock.AppLockGuideActivity

class ItemAppGuideByTypeAdapter(
    var mContext: Context,
    var mAppGuide: ArrayList<AppGuide>,
    var onItemClickListener: OnItemAppListener
) : RecyclerView.Adapter<ItemAppGuideByTypeAdapter.MyViewHolder>() {
    /**
     * Shared by every nested grid; this works only because all groups inflate their cells through
     * the same ItemAppGuideAdapter.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutInflater = LayoutInflater.from(mContext)
        val view =
            layoutInflater.inflate(R.layout.layout_item_app_guide_by_type, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val itemView = holder.itemView
        // Holders are reused, so each visibility below is set in both branches rather than only
        // when shown.
        val data = mAppGuide[position]
        val size = mAppGuide.size
        if (size != 0) {
            // Only the last group shows viewTemp; with three groups, position 2 shows it and
            // positions 0 and 1 hide it.
            if (position == size - 1) {
                itemView.findViewById<View>(R.id.viewTemp).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.viewTemp).visibility = View.GONE
            }
        }

        // An empty group hides the button; containsAll on an empty list returns true, so the icon
        // below would otherwise show as all selected.
        if (data.list.isNotEmpty()) {
            itemView.findViewById<ImageView>(R.id.btnSelect).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.btnSelect).visibility = View.GONE
        }

        if (mContext is AppLockGuideActivity) {
            val selectedList = (mContext as AppLockGuideActivity).mListAppGuideSelected
            // Computed at bind time and captured by the click lambda, so the button acts on the
            // state from the last bind.
            val isSelectAll: Boolean = selectedList.containsAll(data.list)
            itemView.findViewById<ImageView>(R.id.btnSelect).setImageResource(
                if (isSelectAll) R.drawable.ic_select_all_selected
                else R.drawable.ic_select_all_unselected
            )
            itemView.findViewById<ImageView>(R.id.btnSelect).setOnClickListener {
                data.list.forEach {
                    // When all are selected, every app is forwarded; otherwise only the missing
                    // ones are. For apps A, B and C with only A selected, the click forwards B and
                    // C.
                    if (isSelectAll) {
                        onItemClickListener.onItemClick(it, position)
                    } else {
                        if (!selectedList.contains(it)) {
                            onItemClickListener.onItemClick(it, position)
                        }
                    }
                }
            }
        }

        itemView.findViewById<TextView>(R.id.tvTypeApp).text = data.typeName
        val itemAdapter = ItemAppGuideAdapter(
            mContext,
            data.list,
            onItemClickListener
        )
        itemView.findViewById<RecyclerView>(R.id.rvApp).layoutManager =
            GridLayoutManager(mContext, 3)
        itemView.findViewById<RecyclerView>(R.id.rvApp).adapter = itemAdapter
        itemView.findViewById<RecyclerView>(R.id.rvApp).setRecycledViewPool(viewPool)
    }

    override fun getItemCount(): Int {
        return mAppGuide.size
    }
}

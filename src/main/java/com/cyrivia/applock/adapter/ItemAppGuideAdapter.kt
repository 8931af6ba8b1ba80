/*
 * Lists apps for the lock guide screen: each row shows the app's name, its icon from
 * PackageManager, and a selected or unselected mark. Selection is only read here, from the host
 * AppLockGuideActivity's mListAppGuideSelected; the host changes that list and must rebind rows
 * for the marks to update. Taps pass the App and its position to the listener, leaving selection
 * handling to it. The icon is set inside a coroutine on the main dispatcher, so it appears shortly
 * after binding rather than during it.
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
import com.cyrivia.applock.screen.applock.AppLockGuideActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val View.tvAppGuideName: TextView get() = findViewById(R.id.tvAppGuideName)
private val View.ivApp: ImageView get() = findViewById(R.id.ivApp)
private val View.ivSelect: ImageView get() = findViewById(R.id.ivSelect)

class ItemAppGuideAdapter(
    var mContext: Context,
    var mApp: List<App>,
    var onItemClickListener: OnItemAppListener
) : RecyclerView.Adapter<ItemAppGuideAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.layout_item_app_guide, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        with(holder.itemView) {
            val item = mApp[position]
            tvAppGuideName.text = item.name
            // A new scope is created for each bind; launch on Dispatchers.Main queues the body on
            // the UI thread, where the icon lookup also runs.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // An app with an empty package name gets the loading drawable in place of an
                    // icon.
                    val icon = if (item.packageName == "") {
                        mContext.getDrawable(R.drawable.loading)
                    } else {
                        // Throws NameNotFoundException when no installed package has this name;
                        // the catch below then leaves ivApp showing its previous drawable.
                        mContext.packageManager.getApplicationIcon(item.packageName)
                    }

                    ivApp.setImageDrawable(icon)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
            // show the selection state of the item
            if (mContext is AppLockGuideActivity) {
                // Only runs when the adapter's context is that activity; otherwise ivSelect keeps
                // whatever image the layout or a recycled row left.
                ivSelect.setImageResource(
                    if ((mContext as AppLockGuideActivity).mListAppGuideSelected.contains(item)) {
                        R.drawable.ic_photo_select
                    } else {
                        R.drawable.ic_photo_unselect
                    }
                )
            }

            setOnClickListener {
                // Item and position are the ones captured at bind time.
                onItemClickListener.onItemClick(item, position)
            }
        }

    }

    override fun getItemCount(): Int {
        return mApp.size
    }

}

/*
 * Shows apps as rows with a lock-state icon, a name and the app's own icon, and reports each tap
 * to an OnItemAppListener. When the host context is a ConcernAppActivity, a tap also toggles the
 * app in mSelectedApps, up to RemoteConfig.numberOfAppLockInFirstSession entries. That list then
 * decides which lock icon each row shows. In any other host the selection stays empty and the icon
 * follows only App.isLocked.
 */
package com.cyrivia.applock.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.showNotice
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.utils.RemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppAdapter(
    private val context: Context,
    var mApps: List<App>,
    private val onItemAppListener: OnItemAppListener
) :
    RecyclerView.Adapter<AppAdapter.MyViewHolder>() {

    /**
     * Apps picked in ConcernAppActivity; contains and remove match entries by App equality.
     */
    val mSelectedApps = ArrayList<App>()

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_app, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView

        val app = mApps[position]

        // The open-lock icon is shown only for an unlocked app that is not selected in
        // ConcernAppActivity, so selecting an unlocked app there flips its row to the closed lock.
        if ((!app.isLocked)
            && ((context !is ConcernAppActivity) || !mSelectedApps.contains(app))
        ) {
            itemView.findViewById<ImageView>(R.id.ivState).setImageResource(R.drawable.ic_unlock_new)
        } else {
            itemView.findViewById<ImageView>(R.id.ivState).setImageResource(R.drawable.ic_lock_new)
        }
        itemView.findViewById<TextView>(R.id.tvAppName).isSelected = true
        itemView.findViewById<TextView>(R.id.tvAppName).text = app.name
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // An empty package name skips the PackageManager lookup and shows the loading
                // drawable; a package that cannot be found lands in the catch and gets the same
                // drawable.
                val drawable: Drawable? = if (app.packageName != "") {
                    context.packageManager.getApplicationIcon(app.packageName)
                } else {
                    context.getDrawable(R.drawable.loading)
                }
                itemView.findViewById<ImageView>(R.id.ivIconApp).setImageDrawable(drawable)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                itemView.findViewById<ImageView>(R.id.ivIconApp).setImageResource(R.drawable.loading)
            }
        }

        itemView.setOnClickListener {
            if (context is ConcernAppActivity) {
                if (mSelectedApps.contains(app)) {
                    mSelectedApps.remove(app)
                } else {
                    // With a cap of 3 and three apps already selected, a fourth tap adds nothing
                    // and only shows the notice.
                    if (mSelectedApps.size < RemoteConfig.numberOfAppLockInFirstSession) {
                        mSelectedApps.add(app)
                    } else {
                        context.showNotice(
                            context.getString(
                                R.string.txt_only_lock,
                                RemoteConfig.numberOfAppLockInFirstSession
                            )
                        )
                    }
                }
                // Rebinding makes the tapped row's lock icon follow the new selection.
                notifyDataSetChanged()
            }
            // Runs on every tap, including one refused by the cap.
            onItemAppListener.onItemClick(app, position)
        }
    }

    override fun getItemCount(): Int {
        return mApps.size
    }
}

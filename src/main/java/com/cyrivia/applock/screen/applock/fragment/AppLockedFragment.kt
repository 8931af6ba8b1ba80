/*
 * Lists locked apps in a three-column grid and lets the user unlock one through a confirmation
 * dialog. onViewCreated builds the reusable dialogs and loads the list, then wires the dialog
 * buttons, so initView must run before handleEvents. A tap on a locked item stores a copy of it in
 * mCurrentApp and opens the dialog. Confirming flips that copy's isLocked flag, writes it through
 * appDao, shows a notice and reloads the list. onResume also reloads, so the grid follows changes
 * made while the fragment was paused.
 */
package com.cyrivia.applock.screen.applock.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.AppAdapter
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.appDao

class AppLockedFragment : Fragment(), OnItemAppListener {

    lateinit var progressDialog: Dialog
    private var mCurrentApp: App? = null

    /**
     * Built once in initView and reused for every item, so its button listeners are attached only
     * once, in handleEvents.
     */
    private lateinit var mUnlockDialog: Dialog

    /**
     * Replaced with a fresh adapter on every loadData call rather than updated in place.
     */
    private lateinit var itemAppAdapter: AppAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_locked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        handleEvents()
    }

    private fun handleEvents() {
        mUnlockDialog.apply {
            findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
                if (mUnlockDialog.isShowing)
                    dismiss()
            }

            // Only acts while the dialog is showing. An item opened from onItemClick was locked,
            // so the flip sets isLocked from true to false before the update is stored.
            findViewById<LinearLayout>(R.id.btnUnlock).setOnClickListener {
                if (mUnlockDialog.isShowing) {
                    if (mCurrentApp != null) {
                        val app = mCurrentApp ?: return@setOnClickListener
                        app.isLocked = !app.isLocked
                        appDao.update(app)
                        // With the name "Maps", the notice is the txt_unlocked string directly
                        // followed by "Maps", with no separator added.
                        val name = getString(R.string.txt_unlocked) + (mCurrentApp?.name)
                        requireContext().showWarning(name, R.drawable.ic_lock)
                        loadData()
                    }
                    dismiss()
                }
            }
        }
    }

    /**
     * Rebuilds the grid from appDao.getLockedApp() each time. An empty result hides the grid and
     * shows lnNotFound; otherwise the reverse.
     */
    private fun loadData() {
        val dataDB = appDao.getLockedApp()
        val list = ArrayList(dataDB)

        requireView().findViewById<RecyclerView>(R.id.rvLockedApp).apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            itemAppAdapter =
                AppAdapter(requireContext(), list, this@AppLockedFragment)
            adapter = itemAppAdapter
        }

        if (requireView().findViewById<ConstraintLayout>(R.id.lnNotFound) != null && requireView().findViewById<RecyclerView>(R.id.rvLockedApp) != null) {
            if (list.isEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.lnNotFound).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.lnNotFound).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvLockedApp).visibility = View.VISIBLE
            }
        }
    }

    private fun initView() {
        progressDialog = Utils.onCreateProgressDialog(requireContext())
        mUnlockDialog = Utils.onCreateDialog(requireContext(), R.layout.layout_dialog_unlock, false)
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // This re-enables the list that onItemClick disables.
        requireView().findViewById<RecyclerView>(R.id.rvLockedApp)?.isEnabled = true
        loadData()
    }

    private fun showUnlockDialog() {
        // Runs on the main thread because it touches dialog views. When mCurrentApp is null, the
        // dialog shows with whatever icon and title it last held.
        CoroutineScope(Dispatchers.Main).launch {
            if (mCurrentApp == null) {
                mUnlockDialog.show()
                return@launch
            }

            // The app icon is resolved asynchronously before the dialog is shown
            Glide.with(requireContext())
                .load(Utils.getIconApp(requireContext(), mCurrentApp!!.packageName))
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(mUnlockDialog.findViewById<ImageView>(R.id.ivIconApp))

            // For the name "Maps", the title becomes the txt_do_you_sure_unlock text, a space,
            // then "Maps" in double quotes and a question mark.
            mUnlockDialog.findViewById<TextView>(R.id.tvTitle)
                .setText(getString(R.string.txt_do_you_sure_unlock) + " " + '"' + mCurrentApp?.name + '"' + "?")

            mUnlockDialog.show()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): AppLockedFragment {
            return AppLockedFragment()
        }
    }

    /**
     * Disables the grid before checking the app. An app whose isLocked is false gets no dialog,
     * and the grid stays disabled until onResume.
     */
    override fun onItemClick(app: App, position: Int) {
        requireView().findViewById<RecyclerView>(R.id.rvLockedApp).isEnabled = false
        Log.d("33334444", app.packageName!!)
        if (app.isLocked) {
            mCurrentApp = app.copy()
            showUnlockDialog()
        }
    }
}

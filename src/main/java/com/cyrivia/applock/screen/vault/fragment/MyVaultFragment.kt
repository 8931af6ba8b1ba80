package com.cyrivia.applock.screen.vault.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.FileLockedAdapter
import com.cyrivia.applock.callback.OnItemFileLockedListener
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.screen.vault.VaultActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.utils.hider.Backup
import com.cyrivia.applock.utils.hider.HideManager
import kotlinx.coroutines.cancel

/**
 * Shows the vault files of one type in a three-column grid. Adapter position 0 is the add entry,
 * so file positions are offset by one against mFiles.
 */
class MyVaultFragment(private var mType: Int = Constants.IMAGE) : Fragment(),
    OnItemFileLockedListener {

    private var mVaultActivity: VaultActivity? = null
    private val mFiles = arrayListOf<Backup>()
    private var mFileLockedAdapter: FileLockedAdapter? = null
    private var mProgressDialog: Dialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_vault, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { mType = it.getInt("TYPE", mType) }
        if (context is VaultActivity) {
            this.mVaultActivity = context
        }
    }

    private fun initView() {
        mProgressDialog = Utils.onCreateProgressDialog(requireContext())

        loadData()
    }

    /**
     * The file list is read off the main thread, then refilled and the grid rebuilt on it. If the
     * activity still requires all-file permission, the list stays empty and only the empty layout
     * shows.
     */
    fun loadData() {
        executeAsyncTask(lifecycleScope, {
        }, {
            val found = arrayListOf<Backup>()
            mVaultActivity?.let {
                if (!it.isAllFilePermissionRequired()) {
                    found.addAll(HideManager(requireContext()).getAllFileByType(mType))
                }
            }
            found
        }, { found ->
            mFiles.clear()
            mFiles.addAll(found)
            // The load can finish after the fragment is detached or removed, or while its view is
            // destroyed on the back stack; requireView would throw then, so the view is only
            // touched while the fragment is added and has its view.
            if (isAdded && !isRemoving && view != null) {
                requireView().findViewById<RecyclerView>(R.id.rvImage).layoutManager =
                    GridLayoutManager(requireContext(), 3)
                mFileLockedAdapter =
                    FileLockedAdapter(requireContext(), mFiles, this@MyVaultFragment)
                requireView().findViewById<RecyclerView>(R.id.rvImage).adapter = mFileLockedAdapter
                showNoFileLayout()
            }
        })
    }

    private fun showNoFileLayout() {
        val layoutEmpty = requireView().findViewById<LinearLayout>(R.id.layoutEmpty)
        layoutEmpty.visibility = if (mFiles.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onPreview(position: Int) {
        // Preview positions index mFiles directly, unlike onItemClick, which subtracts one for the
        // add entry.
        val backup = mFiles[position]
        mVaultActivity!!.gotoPreview(backup)
    }

    override fun onItemClick(position: Int) {
        if (position == 0) {
            if (mVaultActivity!!.isAllFilePermissionRequired()) {
                mVaultActivity!!.showDialogPermission()
            } else {
                mVaultActivity!!.gotoFilePicker(mType)
            }
        } else {
            // Clicking a file toggles it in the activity's shared selection, then lets the
            // activity refresh its selection UI.
            val backup = mFiles[position - 1]
            val mSelectedFiles = mVaultActivity!!.mSelectedFiles
            if (!mVaultActivity!!.mSelectedFiles.contains(backup)) {
                mSelectedFiles.add(backup)
            } else {
                mSelectedFiles.remove(backup)
            }
            mVaultActivity!!.handleSelectFile()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the fragment's own scope so a pending load does not run after destruction.
        lifecycleScope.cancel()
    }
    override fun onResume() {
        super.onResume()
        // Redraws the rows on return, so selection or file changes made elsewhere become visible.
        mFileLockedAdapter?.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(type: Int = Constants.IMAGE): MyVaultFragment {
            // The type is kept in the arguments too, so a fragment the system recreates keeps it.
            return MyVaultFragment(type).apply { arguments = Bundle().apply { putInt("TYPE", type) } }
        }
    }
}

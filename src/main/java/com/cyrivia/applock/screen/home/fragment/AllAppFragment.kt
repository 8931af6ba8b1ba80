/*
 * Shows one category of installed apps as a list and passes taps on to the host activity. When the
 * view is created, the category in the arguments picks a slice of AppLockActivity.mListApp: all
 * apps, system apps, or apps whose package name appears in a category string array. loadData
 * filters in the background behind a progress dialog, then builds a fresh ItemAppAdapter and
 * switches between the list and the not-found layout. A true value on the reload LiveData runs
 * loadData again. Tapping a locked app opens the host's unlock dialog, and tapping any other app
 * starts StateActivity through the host's ad step.
 */
package com.cyrivia.applock.screen.home.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ItemAppAdapter
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.screen.applock.AppLockActivity
import com.cyrivia.applock.screen.lockstate.StateActivity
import com.cyrivia.applock.utils.Utils
import kotlinx.coroutines.cancel

class AllAppFragment : Fragment, OnItemAppListener {
    /**
     * Both views are looked up on every access, so they only work while the fragment has a view,
     * because requireView throws outside that window.
     */
    private val rvApp: RecyclerView get() = requireView().findViewById(R.id.rvApp)
    private val lnNotFound: LinearLayout get() = requireView().findViewById(R.id.lnNotFound)

    private lateinit var itemAppAdapter: ItemAppAdapter
    /**
     * "ALL" and "SYSTEM" are matched in the background filter, and every other value selects a
     * package-name array in loadData.
     */
    private var mType: String = "ALL"

    /**
     * This is null after the system recreates the fragment, and handleEvent then falls back to the
     * host activity's own isUpdateListApp.
     */
    private var isUpdateListApp: MutableLiveData<Boolean>? = null

    /**
     * The no-argument constructor is what the system uses to recreate the fragment; the category
     * then comes back from the arguments and the reload signal from the host AppLockActivity.
     */
    constructor()

    @SuppressLint("NotifyDataSetChanged")
    constructor(isUpdateListApp: MutableLiveData<Boolean>, type: String) : this() {
        this.isUpdateListApp = isUpdateListApp
        this.mType  = type
        // Putting the type in the arguments lets onViewCreated restore it after recreation, when
        // the field itself would be back to "ALL".
        arguments = Bundle().apply { putString("TYPE", type) }
    }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_all_app, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bundled type overrides the field, so both constructors end up with the same
        // category.
        arguments?.getString("TYPE")?.let { mType = it }
        initData()
        initView()
        handleEvent()
    }

    companion object {

        @JvmStatic
        fun newInstance(isUpdateListApp: MutableLiveData<Boolean>, type: String = "ALL") = AllAppFragment(isUpdateListApp, type)
    }

    private fun initData() {

    }

    /**
     * This is assigned in initView before the first loadData, and every load shows and dismisses
     * it.
     */
    lateinit var progressDialog : Dialog

    @SuppressLint("NotifyDataSetChanged")
    private fun loadData() {

        // Package names of the selected category; unknown types fall back to games
        val list = when (mType) {
            "PLAYER" -> resources.getStringArray(R.array.playerApp)
            "SOCIAL" -> resources.getStringArray(R.array.socialApp)
            "PAYMENT" -> resources.getStringArray(R.array.paymentApp)
            "HOT" -> resources.getStringArray(R.array.hotApp)
            else -> resources.getStringArray(R.array.gameApp)
        }

        // Filtering works on the shared AppLockActivity.mListApp. For example, with mType "SOCIAL"
        // only apps whose packageName is listed in R.array.socialApp are kept. With "ALL", the
        // whole list is passed through unchanged.
        executeAsyncTask(
            scope = viewLifecycleOwner.lifecycleScope,
            onPreExecute = {
                progressDialog.show()
            },
            doInBackground = {
                when (mType) {
                    "ALL" -> AppLockActivity.mListApp
                    "SYSTEM" -> AppLockActivity.mListApp.filter { it.isSystem }
                    else -> AppLockActivity.mListApp.filter { it.packageName in list }
                }
            },
            onPostExecute = { data ->
                progressDialog.dismiss()
                val filteredList = ArrayList(data)

                rvApp.layoutManager = LinearLayoutManager(requireContext())
                itemAppAdapter = ItemAppAdapter(requireContext(), filteredList, this)
                rvApp.adapter = itemAppAdapter

                // Hiển thị LinearLayout nếu danh sách rỗng
                if(view!!.findViewById<LinearLayout>(R.id.lnNotFound) != null
                    && view!!.findViewById<RecyclerView>(R.id.rvApp) != null) {
                    // An empty result hides the RecyclerView and shows the not-found layout
                    // instead, and a non-empty one does the reverse.
                    if (data.isEmpty()) {
                        lnNotFound.visibility = View.VISIBLE
                        rvApp.visibility = View.GONE
                    } else {
                        lnNotFound.visibility = View.GONE
                        rvApp.visibility = View.VISIBLE
                    }
                }
                itemAppAdapter.notifyDataSetChanged()
                progressDialog.dismiss()
            })

    }

    /**
     * The dialog has to be created first because loadData shows it in onPreExecute.
     */
    private fun initView() {
        progressDialog = Utils.onCreateProgressDialog(requireContext())
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending load runs in the view's scope, which ends with the view, so onPostExecute
        // never touches rvApp or progressDialog after it.
        lifecycleScope.cancel()
    }

    private fun handleEvent() {
        (isUpdateListApp ?: (activity as? AppLockActivity)?.isUpdateListApp)?.observe(viewLifecycleOwner) {
            if (it) {
                Log.d("44444444444", "isUpdateListApp")
                loadData()
            }
        }
    }

    private fun handleItemClick(app: App) {
        // Each branch logs a tracking event that carries the app name before acting.
        if (app.isLocked) {
            Utils.setTrackEvent(
                requireContext(),
                "event_click_unlocked_app_${app.name}"
            )
            // Both branches only act when the context is an AppLockActivity, and under any other
            // host a tap only records the event.
            if (context is AppLockActivity) {
                (context as AppLockActivity).showUnlockDialog(app)
            }
        } else {
            Utils.setTrackEvent(
                requireContext(),
                "event_click_locked_app_${app.name}"
            )
            if (context is AppLockActivity) {
                (context as AppLockActivity).mIsGotoStateScreen = true

                (context as AppLockActivity).updateItemAppView(app)

                // StateActivity receives the app through the NAME and PACKAGE_NAME extras, and the
                // host launches it through showAds.
                val intent = Intent(requireContext(), StateActivity::class.java)
                intent.putExtra("NAME", app.name)
                intent.putExtra("PACKAGE_NAME", app.packageName)

                (context as AppLockActivity).showAds(intent)
            }

        }
    }
    override fun onItemClick(app: App, position: Int) {
        // The list is disabled when a tap is handled, and onResume enables it again when the user
        // returns.
        view!!.findViewById<RecyclerView>(R.id.rvApp).isEnabled = false

        Log.d("33334444", app.packageName)
        handleItemClick(app)
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<RecyclerView>(R.id.rvApp)?.isEnabled = true
    }


}

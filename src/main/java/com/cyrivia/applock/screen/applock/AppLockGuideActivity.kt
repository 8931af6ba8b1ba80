/*
 * Lets the user pick apps to lock from category groups or from a name search, then marks the picks
 * as locked and moves on to the home screen. Loading runs as a chain: getAllAppLock fills
 * mListAllApp, and its post step starts getAllAppByType, which builds the category list, shows it
 * with the intro popup and then sets size. Until size is set, search input is ignored. Taps from
 * either adapter come back through onItemClick, which toggles membership in mListAppGuideSelected.
 * The lock button writes that selection through the app DAO.
 */
package com.cyrivia.applock.screen.applock

import android.animation.Animator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.cyrivia.applock.R
import com.cyrivia.applock.adapter.ItemAppGuideAdapter
import com.cyrivia.applock.adapter.ItemAppGuideByTypeAdapter
import com.cyrivia.applock.callback.OnItemAppListener
import com.cyrivia.applock.database.SharePref
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.database.model.AppGuide
import com.cyrivia.applock.extension.executeAsyncTask
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.loadAnimationShow
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.utils.Utils

import java.util.stream.Collectors

import kotlinx.coroutines.cancel

/**
 * Passes itself as the OnItemAppListener to both adapters, so taps in the category list and in the
 * search grid reach the same onItemClick.
 */
class AppLockGuideActivity : BaseActivity(), OnItemAppListener {

    /**
     * Assigned in getAllAppLock's pre step and read by grouping and search, so nothing may read it
     * before that step has run.
     */
    private lateinit var mListAllApp: ArrayList<App>
    /**
     * Filled with six categories in a fixed order: Hot, System, Social, Payment, Player, Game.
     */
    private lateinit var mListAppGuide: ArrayList<AppGuide>
    /**
     * The same instance is handed to searchAdapter and is only cleared and refilled in place, so
     * the adapter keeps seeing current results.
     */
    private lateinit var mListAppSearch: ArrayList<App>
    /**
     * Toggled by onItemClick and matched with contains/remove, so it relies on App equality to
     * find an earlier pick.
     */
    val mListAppGuideSelected = ArrayList<App>()

    private lateinit var searchAdapter: ItemAppGuideAdapter
    private lateinit var adapter: ItemAppGuideByTypeAdapter
    /**
     * Stays 0 until the category list is shown; onTextChanged returns early while it is 0, because
     * searchView reads mListAllApp.
     */
    private var size = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock_guide)
        SharePref(this).setGoToAppLockGuide(true)
        setUI()
        handleEvent()
    }

    /**
     * Reveals the popup in stages, timed from when it is shown: the top at 50 ms, the left block
     * at 500 ms, the right block at 700 ms and the click animation at 900 ms.
     */
    private fun showPopupHead() {
        val dialog = Utils.onCreateTopDialog(this, R.layout.layout_popup_app_lock_guide, false)
        dialog.setOnShowListener {
            Handler(Looper.getMainLooper()).postDelayed({
                val layout = dialog.findViewById<ConstraintLayout>(R.id.top)
                layout.loadAnimationShow(R.anim.animation_fade_to_left, true)
            }, 50)
            Handler(Looper.getMainLooper()).postDelayed({
                val layout = dialog.findViewById<FrameLayout>(R.id.layoutLeft)
                layout.loadAnimationShow(R.anim.animation_fade_to_left, true)
            }, 500)
            Handler(Looper.getMainLooper()).postDelayed({
                val layout = dialog.findViewById<LinearLayout>(R.id.layoutRight)
                layout.loadAnimationShow(R.anim.animation_fade_to_right, true)
            }, 700)
            Handler(Looper.getMainLooper()).postDelayed({
                val animationView = dialog.findViewById<LottieAnimationView>(R.id.animClick)
                // One second after the click animation starts, the image is switched to the
                // selected icon and the animation is paused, so it reads as a single tap.
                animationView.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            dialog.findViewById<ImageView>(R.id.ivSelect).setImageResource(R.drawable.ic_photo_select)
                            dialog.findViewById<LottieAnimationView>(R.id.animClick).pauseAnimation()
                        }, 1000)
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                })
                val animClick = dialog.findViewById<LottieAnimationView>(R.id.animClick)
                animClick.playAnimation()
            }, 900)
        }
        // The OK button is the only way this code closes the popup.
        dialog.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun handleEvent() {

        // Sets isLocked on each picked app and saves it through the DAO before leaving for
        // HomeActivity through showAds.
        findViewById<TextView>(R.id.btnLockAppGuide).setOnClickListener {
            mListAppGuideSelected.forEach {
                it.isLocked = true
                getAppDao().update(it)
            }

            val intent = Intent(this, HomeActivity::class.java)
            showAds(intent)
        }

        findViewById<AppCompatEditText>(R.id.searchView).setOnFocusChangeListener { v, hasFocus ->
            findViewById<TextView>(R.id.tv_cancel).visibility = if (hasFocus) View.VISIBLE else View.GONE
            // Leaving the search resets it: the keyboard is hidden, the text is cleared and the
            // category list comes back.
            if (!hasFocus) {
                Utils.hideKeyboard(findViewById(R.id.searchView))
                // Clearing the text fires onTextChanged, but the field no longer has focus, so the
                // search grid is not shown again.
                findViewById<AppCompatEditText>(R.id.searchView).setText("")

                findViewById<RecyclerView>(R.id.rvAppLockGuide).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rvSearchAppLockView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layoutNoResult).visibility = View.GONE
            }
        }

        // Cancel only clears focus and relies on the focus listener above to do the reset.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            findViewById<AppCompatEditText>(R.id.searchView).clearFocus()
        }

        findViewById<AppCompatEditText>(R.id.searchView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(search: CharSequence?, start: Int, before: Int, count: Int) {
                if (size == 0) return
                // Text changed while the field is unfocused, such as by the reset, leaves the
                // category list on screen.
                if (findViewById<AppCompatEditText>(R.id.searchView).hasFocus()) {
                    findViewById<RecyclerView>(R.id.rvSearchAppLockView).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rvAppLockGuide).visibility = View.GONE
                    searchView(search.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun setUI() {
        mListAppSearch = ArrayList()
        searchAdapter = ItemAppGuideAdapter(this, mListAppSearch, this)
        // Search results appear in a three-column grid.
        findViewById<RecyclerView>(R.id.rvSearchAppLockView).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rvSearchAppLockView).adapter = searchAdapter
        getAllAppLock()
    }

    private fun getAllAppLock() {
        // The grouping is started from this task's post step, so the categories are built only
        // after mListAllApp is filled.
        lifecycleScope.executeAsyncTask(onPreExecute = {
            findViewById<ProgressBar>(R.id.loadingView).visibility = View.VISIBLE
            mListAllApp = ArrayList()
        }, doInBackground = {
            mListAllApp.addAll(getAppDao().getAllApp())
        }, onPostExecute = {
            getAllAppByType()
        })
    }

    private fun getAllAppByType() {
        // size is set last in the post step, after the adapters and popup, which opens search only
        // once the list is on screen.
        lifecycleScope.executeAsyncTask(onPreExecute = {
            mListAppGuide = ArrayList()
        }, doInBackground = {
            mListAppGuide.add(AppGuide("Hot", getListByType("Hot")))
            mListAppGuide.add(AppGuide("System", getListByType("System")))
            mListAppGuide.add(AppGuide("Social", getListByType("Social")))
            mListAppGuide.add(AppGuide("Payment", getListByType("Payment")))
            mListAppGuide.add(AppGuide("Player", getListByType("Player")))
            mListAppGuide.add(AppGuide("Game", getListByType("Game")))
        }, onPostExecute = {
            adapter = ItemAppGuideByTypeAdapter(
                this,
                mListAppGuide,
                this
            )
            findViewById<RecyclerView>(R.id.rvAppLockGuide).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.rvAppLockGuide).adapter = adapter

            findViewById<ProgressBar>(R.id.loadingView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layoutSearch).visibility = View.VISIBLE
            showPopupHead()
            size = mListAllApp.size
        })
    }

    /**
     * System is chosen by the isSystem flag and the other types by package name. An app can fall
     * into more than one category, for example a system app whose package is also in the hot list.
     */
    private fun getListByType(type: String): MutableList<App> {
        return if (type == "System") {
            mListAllApp.filterTo(ArrayList()) { it.isSystem }
        } else {
            // Any type not named here, including Game, uses the game package list.
            val listPackage = when (type) {
                "Hot" -> {
                    resources.getStringArray(R.array.hotApp)
                }

                "Social" -> {
                    resources.getStringArray(R.array.socialApp)
                }

                "Payment" -> {
                    resources.getStringArray(R.array.paymentApp)
                }

                "Player" -> {
                    resources.getStringArray(R.array.playerApp)
                }

                else -> {
                    resources.getStringArray(R.array.gameApp)
                }
            }
            // Matches whole package names exactly; the string array is searched linearly for each
            // app.
            mListAllApp.filterTo(ArrayList()) { listPackage.contains(it.packageName) }
        }
    }

    /**
     * Matches are case-insensitive substrings of the app name. An empty query matches every app; a
     * query of "ma" matches both "Maps" and "Gmail".
     */
    private fun searchView(text: String) {
        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Below API 24 the filter yields null, so the results stay empty and the no-result
                // layout is shown.
                mListAllApp.stream()
                    .filter { it.name.lowercase().contains(text.lowercase()) }
                    .collect(Collectors.toList())
            } else null

        }, onPostExecute = { listFilter ->
            // The shown list changes on the main thread only, each search replacing the last.
            mListAppSearch.clear()
            listFilter?.let {
                mListAppSearch.addAll(listFilter)
            }
            findViewById<ProgressBar>(R.id.loadingView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutNoResult).visibility =
                if (mListAppSearch.isEmpty()) View.VISIBLE else View.GONE
            searchAdapter.notifyDataSetChanged()
        })
    }
    /**
     * A second tap on the same app removes it, so the selection works as a toggle shared by both
     * lists.
     */
    override fun onItemClick(app: App, position: Int) {
        if (mListAppGuideSelected.contains(app)) {
            mListAppGuideSelected.remove(app)
        } else {
            mListAppGuideSelected.add(app)
        }

        if (mListAppGuideSelected.isEmpty()) {
            // With nothing left selected, the lock button is animated out.
            findViewById<TextView>(R.id.btnLockAppGuide).loadAnimationShow(
                R.anim.fade_out_bottom, false
            )
        } else {
            // With three picks, the label becomes the lock text followed by " ( 3 )".
            findViewById<TextView>(R.id.btnLockAppGuide).text =
                getString(R.string.txt_lock) + " ( " + mListAppGuideSelected.size + " )"
            // The show animation runs only while the button is GONE, so later taps update the
            // count without replaying it.
            if (findViewById<TextView>(R.id.btnLockAppGuide).visibility == View.GONE) findViewById<TextView>(
                R.id.btnLockAppGuide
            ).loadAnimationShow(R.anim.fade_in_top, true)
        }
        // The category list is always refreshed; the search grid is refreshed only while search is
        // open and has results.
        adapter.notifyDataSetChanged()
        if (findViewById<AppCompatEditText>(R.id.searchView).hasFocus()) {
            if (mListAppSearch.isNotEmpty()) searchAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels lifecycleScope after super.onDestroy, so the loading and search tasks started
        // through it are not continued.
        lifecycleScope.cancel()
    }
}

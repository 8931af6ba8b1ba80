/*
 * Shows the installed apps in one tab per category and lets the user flip each app's lock state.
 * The database list is loaded into the shared companion mListApp on create and on every restart.
 * Each tab fragment is created with the isUpdateListApp LiveData and its category string.
 * updateItemAppView writes one flipped app and then sets that same signal, so every tab reloads.
 * Back returns a result code chosen by mIsGotoStateScreen.
 */
package com.cyrivia.applock.screen.applock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.cyrivia.ads.AdsManager
import com.cyrivia.applock.R
import com.cyrivia.applock.database.model.App
import com.cyrivia.applock.extension.getAppDao
import com.cyrivia.applock.extension.showWarning
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.home.fragment.AllAppFragment
import com.cyrivia.applock.screen.search.SearchActivity
import com.cyrivia.applock.utils.Constants
import com.cyrivia.applock.utils.Utils
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

/**
 * The app list by category. Returns 999 to Home once an app was locked here (rating and
 * permission check), RESULT_OK otherwise.
 */
class AppLockActivity : BaseActivity() {
    /**
     * Public, so other code can set it; handleOnBackPressed reads it only when back is pressed.
     */
    var mIsGotoStateScreen = false
    /**
     * Every write here is true, so observers react to the set itself. LiveData dispatches on each
     * setValue even when the value is unchanged.
     */
    val isUpdateListApp = MutableLiveData<Boolean>()
    /**
     * mTypes and mTitles are parallel lists. Index i gives both the category for tab i's fragment
     * and that tab's title, so they must keep the same order and length. The tab count comes from
     * mTypes alone.
     */
    private val mTypes = listOf("ALL", "SYSTEM", "PLAYER", "SOCIAL", "PAYMENT", "HOT", "GAME")
    private val mTitles = listOf(
        R.string.txt_all, R.string.txt_system, R.string.txt_player, R.string.txt_social,
        R.string.txt_payment, R.string.txt_hot, R.string.txt_game
    )

    companion object {
        // Static, so it outlives this activity and holds the list from the latest load by any
        // instance.
        var mListApp: List<App> = listOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock)
        AdsManager.loadNativeAds(this, findViewById(R.id.myTemplate), R.string.applock_native_applock_id)
        // Filled before the pager gets its adapter, so the list is already set when the first tab
        // fragment is created.
        mListApp = getAppDao().getAllApp()

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        // FragmentStateAdapter creates fragments lazily and may recreate them. Every instance gets
        // the same LiveData plus the category at its position.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = mTypes.size
            override fun createFragment(position: Int) =
                AllAppFragment.newInstance(isUpdateListApp, mTypes[position])
        }
        // The mediator asks for titles by pager position, which indexes mTitles the same way
        // mTypes is indexed.
        TabLayoutMediator(findViewById(R.id.tabLayout), viewPager) { tab, position ->
            tab.setText(mTitles[position])
        }.attach()

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<LinearLayout>(R.id.layoutSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Search and the lock-success screen change lock states in the database.
        mListApp = getAppDao().getAllApp()
        // Set only after mListApp is reloaded, so observers that react read the fresh list.
        isUpdateListApp.value = true
    }

    override fun handleOnBackPressed() {
        setResult(if (mIsGotoStateScreen) Constants.BACK_FROM_LOCK_SUCCESS_SCREEN else Activity.RESULT_OK)
        finish()
    }

    /**
     * Flips the app's lock and reloads every tab.
     */
    fun updateItemAppView(app: App) {
        // Mutates the passed instance in place, so any list that holds this same object sees the
        // new state without a reload.
        app.isLocked = !app.isLocked
        getAppDao().update(app)
        isUpdateListApp.value = true
    }

    fun showUnlockDialog(app: App) {
        val dialog = Utils.onCreateDialog(this, R.layout.layout_dialog_unlock, false)
        // The placeholder and the error image are the same drawable, so a missing icon leaves the
        // loading image in place.
        lifecycleScope.launch {
            Glide.with(this@AppLockActivity)
                .load(Utils.getIconApp(this@AppLockActivity, app.packageName))
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(dialog.findViewById<ImageView>(R.id.ivIconApp))
        }
        // For an app named "Maps" the title reads txt_do_you_sure_unlock, then a space, then
        // "Maps"?.
        dialog.findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.txt_do_you_sure_unlock) + " \"" + app.name + "\"?"
        dialog.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<LinearLayout>(R.id.btnUnlock).setOnClickListener {
            // updateItemAppView toggles rather than sets, so this unlocks only when the dialog was
            // opened for a locked app.
            updateItemAppView(app)
            showWarning(getString(R.string.txt_unlocked) + app.name, R.drawable.ic_lock)
            dialog.dismiss()
        }
        dialog.show()
    }
}

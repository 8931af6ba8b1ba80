/*
 * Shows a subscription purchase screen with three plan tabs, loads their prices through
 * BillingHelper and starts a purchase for the chosen plan. onCreate sends already upgraded users
 * to HomeActivity; otherwise it sets the layout, registers billing listeners and initializes
 * billing, adds the tabs, then wires the handlers. mSubIdSelected is the shared state: tab
 * selection writes it and the buy button reads it to pick the matching entry in
 * BillingHelper.allProductPrices. Prices reach the SubButtons only after the billing client
 * reports it is connected, and an acknowledged purchase restarts the app at SplashActivity.
 */
package com.cyrivia.applock.screen.premium

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.android.billingclient.api.Purchase
import com.google.android.material.tabs.TabLayout
import com.cyrivia.ads.billing.BillingClientListener
import com.cyrivia.ads.billing.BillingEventListener
import com.cyrivia.ads.billing.BillingHelper
import com.cyrivia.ads.billing.model.ErrorType
import com.cyrivia.applock.R
import com.cyrivia.applock.screen.BaseActivity
import com.cyrivia.applock.screen.concern.ConcernAppActivity
import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.splash.SplashActivity
import com.cyrivia.applock.utils.RemoteConfig
import com.cyrivia.applock.utils.Utils
import com.cyrivia.applock.widget.view.SubButton
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class PremiumActivity : BaseActivity() {
    /**
     * Each of these getters calls findViewById on every access and caches nothing, so they only
     * work after setContentView has run.
     */
    private val tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
    private val btnWeek: SubButton get() = findViewById(R.id.btnWeek)
    private val btnYear: SubButton get() = findViewById(R.id.btnYear)
    private val btnMonth: SubButton get() = findViewById(R.id.btnMonth)
    private val tvSubInfo: TextView get() = findViewById(R.id.tvSubInfo)
    private val tvBuy: TextView get() = findViewById(R.id.tvBuy)
    private val btnBack: ImageView get() = findViewById(R.id.btnBack)
    private val btnBuyNow: LinearLayout get() = findViewById(R.id.btnBuyNow)

    /**
     * Defaults to the weekly product because the first tab added becomes selected without firing
     * the listener, which is registered later in handleEvent.
     */
    private var mSubIdSelected = "sub_app_lock_new"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor =
            ContextCompat.getColor(
                applicationContext,
                R.color.transparent
            )

        // Upgraded users get HomeActivity started without this activity finishing or setting a
        // layout.
        if (BillingHelper.isUpgraded) {
            startActivity(
                Intent(
                    this@PremiumActivity,
                    HomeActivity::class.java
                )
            )
        } else {
            setContentView(R.layout.activity_premium)
            // Billing setup comes first so prices can arrive. handleEvent runs after initView, so
            // the initial tab selection never reaches onTabSelected and the first info text comes
            // from setPrice.
            initData()
            initView()
            handleEvent()
        }
    }


    private fun initData() {

        setupBillingClient()
    }

    private fun initView() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txt_weekly))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txt_yearly))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txt_monthly))
    }

    private fun handleEvent() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {

                    // With FROM_SCREEN set, back continues the onboarding flow instead of only
                    // closing; the target screen depends on RemoteConfig. In both cases the
                    // activity finishes.
                    if (intent.getBooleanExtra("FROM_SCREEN", false)) {

                        // This local intent shadows the activity's own intent only inside this
                        // branch.
                        val intent = if (RemoteConfig.isShowPremiumBeforeSetupLock)
                            Intent(
                                this@PremiumActivity,
                                LockTypeActivity::class.java
                            )
                        else Intent(
                            this@PremiumActivity,
                            ConcernAppActivity::class.java
                        )

                        startActivity(intent)
                    }
                    finish()
                }
            }
        )

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Position 0 maps to weekly and 1 to yearly; any other position falls to monthly, so a
            // new tab would need its own branch here.
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs are ordered weekly, yearly, monthly
                mSubIdSelected =
                    if (tab.position == 0) "sub_app_lock_new"
                    else if (tab.position == 1) "sub_app_lock_year"
                    else "sub_app_lock_month"


                btnWeek?.isVisible = tab.position == 0

                btnYear?.isVisible = tab.position == 1

                btnMonth?.isVisible = tab.position == 2

                // The yearly plan hides the info line and uses a different buy label.
                tvSubInfo.isVisible = tab.position != 1


                tvBuy.text = if (tab.position == 1) getString(R.string.txt_sub_now)
                else getString(R.string.txt_purchase)


                // The yearly tab leaves tvSubInfo untouched because it is hidden. originalPrice is
                // whatever setPrice stored, so before prices load the text shows the button's
                // initial value.
                if (tab.position == 0) {
                    tvSubInfo.text = String.format(
                        getString(R.string.txt_week_price_plan),
                        btnWeek.originalPrice
                    )
                } else if (tab.position == 2) {
                    tvSubInfo.text = String.format(
                        getString(R.string.txt_month_price_plan),
                        btnMonth.originalPrice
                    )
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        btnBuyNow.setOnClickListener {
            launchBillingSub()
        }
    }


    private fun launchBillingSub() {
        // Nothing happens on click until prices have loaded.
        if (BillingHelper.allProductPrices.isEmpty()) return
        BillingHelper.allProductPrices.forEach {
            Log.d("444444423", "${it.subsKey}   ${it.productOfferKey}")
        }

        // Only the first entry whose subsKey matches is used; the return after launching keeps it
        // to one purchase flow. An "inapp" entry goes through buyInApp, and other entries
        // subscribe through the base plan. The offer key is compared with the text "null", not a
        // Kotlin null, to decide whether an offer is passed.
        BillingHelper.allProductPrices.forEach { it ->
            if (it.subsKey == mSubIdSelected) {
                if (it.type == "inapp")
                    BillingHelper.buyInApp(this@PremiumActivity, it.subsKey)
                else {
                    if (it.productOfferKey != "null") {
                        BillingHelper.subscribe(
                            this@PremiumActivity,
                            it.productBasePlanKey,
                            it.productOfferKey
                        )
                    } else
                        BillingHelper.subscribe(
                            this@PremiumActivity,
                            it.productBasePlanKey
                        )
                }
                return
            }

        }
    }


    private fun setupBillingClient() {
        // These three ids are the same ones the tab handler assigns. The listeners are chained
        // onto the helper before initialize so that they are in place when the client connects.
        BillingHelper.setSubKeys(mutableListOf(
            "sub_app_lock_new", "sub_app_lock_month",
            "sub_app_lock_year"
        ))
            .setBillingClientListener(object : BillingClientListener {
                override fun onClientInitError() {}
                override fun onClientReady() {}
                // Only this callback fills in prices; onClientReady does nothing.
                override fun onClientAllReadyConnected() {
                    setPrice()
                }

                override fun onPurchasesUpdated() {
                    Log.d("13333333333", "onPurchasesUpdated")

                }
            })
            .setBillingEventListener(object : BillingEventListener {
                override fun onBillingError(error: ErrorType) {}

                override fun onProductsPurchased(purchases: List<Purchase>) {}

                // The event name depends on FROM_SCREEN: true gives
                // "event_click_buy_iap_before_home", false gives "event_click_buy_iap_home". The
                // app then restarts at SplashActivity and this screen finishes.
                override fun onPurchaseAcknowledged(purchase: Purchase) {
                    val fromSplash =
                        if (intent.getBooleanExtra("FROM_SCREEN", false)) "_before" else ""
                    Utils.setTrackEvent(this@PremiumActivity,"event_click_buy_iap$fromSplash" + "_home")
                    val intent = Intent(this@PremiumActivity, SplashActivity::class.java)
                    startActivity(intent)
                    finish()
                }

                override fun onPurchaseConsumed(purchase: Purchase) {}

            })
        BillingHelper.initialize(this@PremiumActivity)
    }

    private fun setPrice() {
        // Returns early when no prices are loaded, which leaves the buttons unchanged.
        if (BillingHelper.allProductPrices.isEmpty()) {
            return
        }
        BillingHelper.allProductPrices.forEach {
            Log.d("777777333333", "${it.subsKey}   ${it.duration}")
        }
        BillingHelper.allProductPrices.forEach {
            val price = it.price
            Log.d("777777333333", "${it.subsKey}   ${it.productOfferKey}   ${it.price}")
            when (it.subsKey) {
                "sub_app_lock_new" -> {
                    // The weekly entry also fills tvSubInfo, because the weekly tab is shown
                    // first. The discounted price is set only for the "week-offer-id" entry.
                    // Entries that share a subsKey overwrite originalPrice in list order.
                    btnWeek.originalPrice = it.price
                    tvSubInfo.text = String.format(
                        getString(R.string.txt_week_price_plan),
                        price
                    )
                    if (it.productOfferKey == "week-offer-id") {
                        btnWeek?.price = it.price
                    }
                }

                "sub_app_lock_year" -> {
                    Log.d("555555555", it.price)
                    // The yearly plan sets its price and per-week price from every matching entry,
                    // with no offer check.
                    btnYear?.price = it.price
                    btnYear?.pricePerWeek = getYearPricePerWeek(
                        it.priceMicro,
                        it.currencyCode
                    )
                }

                "sub_app_lock_month" -> {
                    // The monthly plan shows a discounted price and a per-week price only for the
                    // "month-offer-id" entry.
                    btnMonth?.originalPrice = it.price
                    if (it.productOfferKey == "month-offer-id") {
                        btnMonth?.price = it.price
                        btnMonth?.pricePerWeek = getMonthPricePerWeek(
                            it.priceMicro,
                            it.currencyCode
                        )
                    }
                }
            }
        }
    }


    /**
     * Micros divided by 1,000,000 give currency units, and dividing by 4 treats a month as four
     * weeks. For example, 9,990,000 micros becomes 9.99, then about 2.4975, which is formatted in
     * the device locale with the product's currency. The float arithmetic can drift slightly.
     */
    private fun getMonthPricePerWeek(priceAmountMicros: Long, priceCurrencyCode: String): String {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = Currency.getInstance(priceCurrencyCode)
        return format.format((priceAmountMicros.toFloat() / 1000000 / 4))
    }


    /**
     * Uses the same conversion with 52 weeks. For example, 52,000,000 micros becomes 52.0, then
     * 1.0 per week.
     */
    private fun getYearPricePerWeek(priceAmountMicros: Long, priceCurrencyCode: String): String {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = Currency.getInstance(priceCurrencyCode)
        return format.format((priceAmountMicros.toFloat() / 1000000 / 52))
    }

}

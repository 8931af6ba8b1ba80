/*
 * Sells the SUB1 subscription through the Play Billing library, and shows an auto-advancing slide
 * pager of its benefits. onCreate creates and connects the billing client and queries the price
 * (initData), fills the texts, animation and slides (initView), and then wires the buttons
 * (handleEvent). The price label can be set twice: once by initData's query and once by
 * getPriceProduct after setup finishes. Buy Now queries the SKU details again and launches the
 * billing flow. The outcome reaches onPurchasesUpdated, which stores an upgrade time one week
 * ahead and acknowledges purchased items, opening HomeActivity once acknowledgement succeeds.
 */
package com.security.applock.screen.premium

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.security.applock.R
import com.security.applock.adapter.SlideViewPagerAdapter
import com.security.applock.database.model.Slide
import com.security.applock.screen.home.HomeActivity
import com.security.applock.screen.splash.SplashActivity

import kotlinx.android.synthetic.main.activity_premium.*

import java.util.Timer
import java.util.TimerTask

class PremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * The single product id used for price queries, the purchase flow and the owned-purchase
     * check.
     */
    private val SUB1 = "sub_app_lock_new"

    /**
     * Comes from BillingClientSetup.getInstance with this activity as the purchases listener, so
     * purchase results arrive in onPurchasesUpdated.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Built in initData and reused by launchBillingSub for every Buy Now tap.
     */
    private var mSkuDetailsParamsSubs: SkuDetailsParams? = null
    /**
     * Passed to consumeAsync. Its callback only evaluates the response code.
     */
    private var mListener: ConsumeResponseListener? = null
    /**
     * The slide list. Its size decides when loadSliderView wraps back to the first page.
     */
    private lateinit var mImages: ArrayList<Slide>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        initData()
        initView()
        handleEvent()
    }

    private fun initData() {
        setupBillingClient()

        mSkuDetailsParamsSubs = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SUB1))
            .setType(BillingClient.SkuType.SUBS)
            .build()

        runOnUiThread {
            mBillingClient!!.querySkuDetailsAsync(mSkuDetailsParamsSubs!!) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (skuDetails in skuDetailsList!!) {
                        // Any returned SKU other than SUB1 falls through the when and is ignored.
                        when(skuDetails.sku) {
                            SUB1 -> {
                                setPrice(skuDetails.price)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        tvDescription.text = String.format(
            getString(R.string.txt_upgrade_to_something),
            getString(R.string.app_name)
        )
        // The sale price text is read from a static field on SplashActivity.
        tvSalePrice.text = SplashActivity.mSalePrice

        val animation = AnimationUtils.loadAnimation(this, R.anim.translate)
        btnBuyNow.startAnimation(animation)

        //viewpager data
        mImages = ArrayList()
        // Three fixed slides, so the slider timer cycles through pages 0, 1 and 2.
        mImages.add(Slide(R.drawable.ic_volume, "Remove  Ads", "You will no longer be bothered because of ads"))
        mImages.add(Slide(R.drawable.ic_lifetime, "Lifetime support", "Buy once per week"))
        mImages.add(
            Slide(
                R.drawable.ic_booster,
                "Boost up",
                String.format("When %s no longer contains ads, performance will be boosted!", getString(R.string.app_name))
            )
        )

        val adapter = SlideViewPagerAdapter(this, mImages)
        viewPagerSlider.adapter = adapter
        dotIndicator.attachTo(viewPagerSlider)

        loadSliderView()
    }

    private fun loadSliderView() {
        // With three slides, page 2 equals size - 1, so the pager goes 0, 1, 2 and then back to 0.
        val update = Runnable {
            if (viewPagerSlider.currentItem == mImages.size - 1) {
                viewPagerSlider.currentItem = 0
            } else viewPagerSlider.currentItem = viewPagerSlider.currentItem + 1
        }

        // Timer fires on its own background thread, so each tick posts the page change to the UI
        // thread. The first change comes after 2000 ms, then one every 3500 ms.
        val swipeTimer = Timer()
        swipeTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread(update)
            }
        }, 2000, 3500)
    }

    private fun handleEvent() {
        btnBack.setOnClickListener {
            finish()
        }

        btnBuyNow.setOnClickListener {
            launchBillingSub(SUB1)
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Only an OK result is handled. Cancelled or failed flows change nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Seconds since the epoch. Adding 7 * 24 * 3600 = 604800 turns 1000000 into 1604800.
            // This is stored before any purchase state is checked.
            val calendar = System.currentTimeMillis() / 1000
            val calendarWeek = calendar + (7 * (24 * 3600))
            BillingClientSetup.updateTimeUpgrade(this, calendarWeek)
            handlePurchase(purchases)
        }
    }

    private fun setPrice(price: String?) {
        tvPrice.text = price
    }

    private fun launchBillingSub(skuProduct: String) {
        // If the client is not connected yet, the tap is ignored.
        if (mBillingClient!!.isReady) {
            mBillingClient!!.querySkuDetailsAsync(mSkuDetailsParamsSubs!!) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (skuDetails in skuDetailsList!!) {
                        when (skuDetails.sku) {
                            skuProduct -> handleBilling(skuDetails)
                        }
                    }
                }
            }
        }
    }

    private fun handleBilling(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The purchase outcome is not taken from this call; it arrives later through
        // onPurchasesUpdated.
        mBillingClient!!.launchBillingFlow(this, billingFlowParams).responseCode
    }

    private fun setupBillingClient() {
        mListener = ConsumeResponseListener { billingResult, s ->
            billingResult.responseCode
        }

        mBillingClient = BillingClientSetup.getInstance(this, this)
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Runs once the connection is up, so this price query does not depend on the
                    // one started in initData.
                    runOnUiThread { getPriceProduct() }
                    // queryPurchases answers synchronously, and its purchasesList may be null,
                    // which handleArlreadyPurchase tolerates.
                    val purchasesResult: List<Purchase>? = mBillingClient?.queryPurchases(BillingClient.SkuType.SUBS)
                        ?.purchasesList
                    handleArlreadyPurchase(purchasesResult)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })

    }

    private fun getPriceProduct() {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SUB1))
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // Only SUB1 is requested, so the first entry of the list carries its price.
        mBillingClient!!.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null && skuDetailsList.size > 0) {
                // The billing callback is not assumed to run on the UI thread, so the label update
                // is posted there.
                runOnUiThread {
                    setPrice(skuDetailsList[0].price)
                }
            }
        }
    }

    private fun handleArlreadyPurchase(purchasesList: List<Purchase>?) {
        purchasesList?.let {
            for (purchase in purchasesList) {
                val skuArr = purchase.skus
                // indexOf gives -1 when SUB1 is absent. Only purchases where SUB1 appears after
                // the first entry of skus are consumed.
                val index = skuArr.indexOf(SUB1)
                if (index > 0) {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build()
                    mBillingClient!!.consumeAsync(consumeParams, mListener!!)
                }
            }
        }
    }

    /**
     * Pending purchases and purchases already acknowledged are skipped. Only a purchase
     * acknowledged here leads to HomeActivity. Google Play refunds purchases that are never
     * acknowledged.
     */
    private fun handlePurchase(purchases: MutableList<Purchase>?) {
        purchases?.let {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // Runs once for each purchase whose acknowledgement succeeds, then
                                // closes this screen.
                                startActivity(Intent(this, HomeActivity::class.java))
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Wraps one Google Play Billing client: it connects the client, fetches product details and prices
 * for given keys, tracks active purchases and launches purchase flows. initialize builds the
 * client once and starts a connection through StartConnectionListener. The fetch methods refill
 * productDetails and allProductPrices per product type, rebuild activePurchases, and complete the
 * deferred they are given. isUpgraded is true while any purchased item is held, and the ad code
 * reads it to skip ads. Purchase results arrive in onPurchasesUpdated, go to the listeners and are
 * acknowledged when needed.
 */
package com.cyrivia.ads.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.cyrivia.ads.billing.model.ErrorType
import com.cyrivia.ads.billing.model.ProductPriceInfo
import kotlinx.coroutines.CompletableDeferred

object BillingHelper {
    /**
     * Any billing call made before initialize throws, since the client is built there.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Gates launchBillingFlow. Once it is true, a later initialize tells the client listener at
     * once.
     */
    var isClientReady = false
    /**
     * setSubKeys replaces this list as a whole; inAppKeys has no setter and is filled in place.
     */
    val subKeys = mutableListOf<String>()
    val inAppKeys = mutableListOf<String>()

    /**
     * Created by initialize and completed once products and purchases are fetched.
     */
    var finishLoadDeferred: CompletableDeferred<Unit>? = null
    var billingClientListener: BillingClientListener? = null
        /**
         * Only setBillingClientListener can replace it.
         */
        private set
    private var billingEventListener: BillingEventListener? = null
    /**
     * Kept per product type. Each fetch replaces only the entries of its own type, so subscription
     * and in-app fetches do not wipe each other.
     */
    private val productDetails = mutableListOf<ProductDetails>()
    val allProductPrices = mutableListOf<ProductPriceInfo>()
    private val activePurchases = mutableListOf<Purchase>()

    /**
     * The property getter and the function below would both be isUpgraded() on the JVM, so the
     * getter is renamed for Java.
     */
    @get:JvmName("getIsUpgraded")
    val isUpgraded: Boolean
        get() = activePurchases.isNotEmpty()

    fun isUpgraded() = isUpgraded

    fun logBilling(message: String) {
        Log.d("BillingHelper", message)
    }

    /**
     * Each setter returns this object, so the calls can be chained.
     */
    fun setSubKeys(keys: MutableList<String>) = apply {
        subKeys.clear()
        subKeys.addAll(keys)
    }

    fun setBillingClientListener(listener: BillingClientListener) = apply { billingClientListener = listener }

    fun setBillingEventListener(listener: BillingEventListener) = apply { billingEventListener = listener }

    /**
     * Connects, or reconnects an existing client, and fetches products and purchases again.
     */
    fun initialize(activity: Activity) {
        // A new deferred is made on each call, so a second initialize waits for its own fetch
        // rather than an already completed one.
        finishLoadDeferred = CompletableDeferred()
        // An already connected client is reported at once, and the connection is still started
        // again below.
        if (isClientReady) billingClientListener?.onClientAllReadyConnected()
        // The client is built only once, on the application context, so it does not hold this
        // activity.
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(activity.applicationContext)
                .enablePendingPurchases()
                .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
                .build()
        }
        billingClient.startConnection(StartConnectionListener())
    }

    fun fetchAvailableAllSubsProducts(keys: List<String>, deferred: CompletableDeferred<Unit>) =
        fetchProducts(keys, BillingClient.ProductType.SUBS, deferred)

    fun fetchAvailableAllInAppProducts(keys: List<String>, deferred: CompletableDeferred<Unit>) =
        fetchProducts(keys, BillingClient.ProductType.INAPP, deferred)

    private fun fetchProducts(keys: List<String>, type: String, deferred: CompletableDeferred<Unit>) {
        // One query carries all keys of the given type.
        val products = keys.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            logBilling("Products $type: code ${result.responseCode}, ${detailsList.size} found")
            // Results replace the earlier entries of this type whatever the response code, and the
            // deferred completes in every case.
            productDetails.removeAll { it.productType == type }
            productDetails.addAll(detailsList)
            allProductPrices.removeAll { it.type == type }
            detailsList.forEach { allProductPrices.addAll(it.toPrices()) }
            deferred.complete(Unit)
        }
    }

    /**
     * An in-app product gives one price. A subscription gives one price per offer, base plans
     * included. For example, a base plan without an offer has a null offerId, which toString turns
     * into the key "null".
     */
    private fun ProductDetails.toPrices(): List<ProductPriceInfo> {
        oneTimePurchaseOfferDetails?.let {
            return listOf(
                ProductPriceInfo(productId, "null", "", productType, it.formattedPrice, "", it.priceAmountMicros, it.priceCurrencyCode)
            )
        }
        // The first pricing phase is what the offer charges first, e.g. its discounted weeks.
        return subscriptionOfferDetails.orEmpty().map { offer ->
            val phase = offer.pricingPhases.pricingPhaseList.first()
            ProductPriceInfo(
                productId, offer.offerId.toString(), offer.basePlanId, productType, phase.formattedPrice,
                phase.billingPeriod, phase.priceAmountMicros, phase.priceCurrencyCode
            )
        }
    }

    /**
     * Subscriptions are queried first and in-app purchases inside that callback. activePurchases
     * is cleared and refilled only once both lists are in.
     */
    fun fetchActivePurchases(deferred: CompletableDeferred<Unit>) {
        queryPurchases(BillingClient.ProductType.SUBS) { subs ->
            queryPurchases(BillingClient.ProductType.INAPP) { inApps ->
                activePurchases.clear()
                handlePurchases(subs + inApps)
                deferred.complete(Unit)
            }
        }
    }

    private fun queryPurchases(type: String, onResult: (List<Purchase>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        billingClient.queryPurchasesAsync(params) { _, purchases -> onResult(purchases) }
    }

    /**
     * Only PURCHASED items count as active, so pending ones are neither kept nor acknowledged.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            activePurchases.add(purchase)
            // Play refunds purchases that stay unacknowledged for a few days, so each new purchase
            // is acknowledged here.
            if (!purchase.isAcknowledged) acknowledge(purchase)
        }
    }

    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                billingEventListener?.onPurchaseAcknowledged(purchase)
            } else {
                billingEventListener?.onBillingError(ErrorType.ACKNOWLEDGE_ERROR)
            }
        }
    }

    /**
     * Unlike fetchActivePurchases, this adds to activePurchases without clearing it. The client
     * listener hears of every update; the event listener gets the products or an error type.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        billingClientListener?.onPurchasesUpdated()
        when (result.responseCode) {
            // An OK result with a null list does nothing further.
            BillingClient.BillingResponseCode.OK -> purchases?.let {
                billingEventListener?.onProductsPurchased(it)
                handlePurchases(it)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> billingEventListener?.onBillingError(ErrorType.USER_CANCELED)
            else -> billingEventListener?.onBillingError(ErrorType.ERROR)
        }
    }

    /**
     * details stays null when the key is unknown or products were not fetched, and
     * launchBillingFlow then reports an error.
     */
    fun buyInApp(activity: Activity, productKey: String) {
        val details = productDetails.firstOrNull {
            it.productId == productKey && it.productType == BillingClient.ProductType.INAPP
        }
        launchBillingFlow(activity, details, null)
    }

    /**
     * A null offerKey buys the base plan itself.
     */
    fun subscribe(activity: Activity, basePlanKey: String, offerKey: String? = null) {
        // Pairs every offer with its product and takes the first whose base plan and offer id both
        // match. For example, basePlanKey "monthly" with offerKey null picks the monthly base plan
        // itself, whose offerId is null.
        val offer = productDetails.flatMap { details ->
            details.subscriptionOfferDetails.orEmpty().map { details to it }
        }.firstOrNull { it.second.basePlanId == basePlanKey && it.second.offerId == offerKey }
        launchBillingFlow(activity, offer?.first, offer?.second?.offerToken)
    }

    private fun launchBillingFlow(activity: Activity, details: ProductDetails?, offerToken: String?) {
        // A missing connection takes priority: the error is CLIENT_NOT_READY even when the product
        // is also missing.
        if (!isClientReady || details == null) {
            billingEventListener?.onBillingError(
                if (isClientReady) ErrorType.PRODUCT_NOT_FOUND else ErrorType.CLIENT_NOT_READY
            )
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Only subscriptions pass a token; in-app products launch without one.
        offerToken?.let { productParams.setOfferToken(it) }
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        // Only a failure to launch is reported here. The purchase outcome comes later through
        // onPurchasesUpdated.
        if (billingClient.launchBillingFlow(activity, flowParams).responseCode != BillingClient.BillingResponseCode.OK) {
            billingEventListener?.onBillingError(ErrorType.ERROR)
        }
    }
}

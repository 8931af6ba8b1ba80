// Stand-in for Google Play Billing Library (com.android.billingclient:billing, v5+ API): the Play
// billing service is absent. It connects, finds no product details, and a purchase flow ends
// cancelled. Only recordPurchaseForTest adds a purchase, which queries then return until it is
// acknowledged. Answers arrive on the main looper, as the real library's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    /**
     * Always reports OK after a post and never calls onBillingServiceDisconnected; the real client
     * binds to the Play billing service and can report BILLING_UNAVAILABLE.
     */
    fun startConnection(listener: BillingClientStateListener) = post {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Ignores the requested products and returns an empty list, whereas the real library returns
     * details for each product it finds.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = post {
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), emptyList())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = post {
        val purchases = recordedPurchases.filter { it.productType == params.productType }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases)
    }

    /**
     * Shows no purchase screen and ignores the activity: it returns OK, then posts USER_CANCELED
     * with null purchases. The real flow opens the Play purchase UI.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        post { purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = post {
        val purchase = recordedPurchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onAcknowledgePurchaseResponse(BillingResult(code))
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Does nothing here, whereas the real build() refuses to build a client unless pending
         * purchases were enabled.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    companion object {
        private val recordedPurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /**
         * For tests only: records an active, unacknowledged purchase of the given product type.
         */
        @JvmStatic
        fun recordPurchaseForTest(productType: String) {
            recordedPurchases.add(Purchase(productType, "test-purchase-token-${recordedPurchases.size}"))
        }

        private fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

class BillingResult internal constructor(val responseCode: Int)

class Purchase internal constructor(internal val productType: String, val purchaseToken: String) {
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

interface ProductDetails {
    val productId: String
    val productType: String
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?

    interface SubscriptionOfferDetails {
        val basePlanId: String
        val offerId: String?
        val offerToken: String
        val pricingPhases: PricingPhases
    }

    interface PricingPhases {
        val pricingPhaseList: List<PricingPhase>
    }

    interface PricingPhase {
        val formattedPrice: String
        val priceAmountMicros: Long
        val priceCurrencyCode: String
        val billingPeriod: String
    }

    interface OneTimePurchaseOfferDetails {
        val formattedPrice: String
        val priceAmountMicros: Long
        val priceCurrencyCode: String
    }
}

class QueryProductDetailsParams private constructor() {
    class Product private constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this
            fun setProductType(productType: String) = this
            fun build() = Product()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductList(productList: List<Product>) = this
        fun build() = QueryProductDetailsParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(internal val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/*
 * Callbacks for purchase outcomes: bought, acknowledged or consumed Purchase objects, or a billing
 * failure described by ErrorType.
 */
package com.cyrivia.ads.billing

import com.android.billingclient.api.Purchase
import com.cyrivia.ads.billing.model.ErrorType

interface BillingEventListener {
    fun onProductsPurchased(purchases: List<Purchase>)
    fun onPurchaseAcknowledged(purchase: Purchase)
    fun onPurchaseConsumed(purchase: Purchase)
    fun onBillingError(error: ErrorType)
}

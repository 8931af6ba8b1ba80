/*
 * Handles Play Billing connection callbacks on behalf of BillingHelper. On a successful setup it
 * marks the client ready and then, on the IO dispatcher, loads subscription products, then in-app
 * products, then active purchases, with each step waiting on its own CompletableDeferred. It then
 * completes BillingHelper.finishLoadDeferred and notifies the listener on Main. A disconnect
 * clears the ready flag and reports an init error.
 */
package com.cyrivia.ads.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartConnectionListener :
    BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingHelper.logBilling("Connected to Google Play")
            BillingHelper.isClientReady = true

            CoroutineScope(Dispatchers.Main).launch {
                val waitSubs = CompletableDeferred<Unit>()
                val waitInApp = CompletableDeferred<Unit>()
                val waitPurchases = CompletableDeferred<Unit>()

                // Subscriptions first, then in-app products, then the active purchases
                withContext(Dispatchers.IO) {
                    if (BillingHelper.subKeys.isNotEmpty()) {
                        BillingHelper.fetchAvailableAllSubsProducts(BillingHelper.subKeys, waitSubs)
                    } else {
                        // With no keys, the deferred is completed directly so the await below does
                        // not suspend forever.
                        waitSubs.complete(Unit)
                    }
                    waitSubs.await()

                    if (BillingHelper.inAppKeys.isNotEmpty()) {
                        BillingHelper.fetchAvailableAllInAppProducts(BillingHelper.inAppKeys, waitInApp)
                    } else {
                        waitInApp.complete(Unit)
                    }
                    waitInApp.await()

                    BillingHelper.fetchActivePurchases(waitPurchases)
                }

                // waitSubs and waitInApp were already awaited above, so only waitPurchases can
                // still be pending here.
                awaitAll(waitSubs, waitInApp, waitPurchases)
                BillingHelper.finishLoadDeferred?.complete(Unit)

                withContext(Dispatchers.Main) {
                    BillingHelper.logBilling("Billing client is ready")
                    BillingHelper.billingClientListener?.onClientReady()
                }
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            // An unavailable billing service is reported through onPurchasesUpdated rather than as
            // an init error; other failure codes get no callback at all.
            BillingHelper.billingClientListener?.onPurchasesUpdated()
        }
    }

    override fun onBillingServiceDisconnected() {
        BillingHelper.logBilling("Fail to connect with Google Play")
        BillingHelper.isClientReady = false
        CoroutineScope(Dispatchers.Main).launch {
            BillingHelper.billingClientListener?.onClientInitError()
        }
    }
}

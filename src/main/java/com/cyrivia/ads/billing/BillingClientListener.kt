/*
 * Callbacks for billing client connection state; onClientAllReadyConnected defaults to no-op.
 */
package com.cyrivia.ads.billing

interface BillingClientListener {
    fun onClientReady()
    fun onClientInitError()
    fun onPurchasesUpdated()
    fun onClientAllReadyConnected() {}
}

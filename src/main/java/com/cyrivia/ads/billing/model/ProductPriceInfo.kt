package com.cyrivia.ads.billing.model

/**
 * One price of a product: an in-app product, or one base plan or offer of a subscription.
 * productOfferKey is "null" for an in-app product or a base plan without offer.
 */
data class ProductPriceInfo(
    val subsKey: String,
    val productOfferKey: String,
    val productBasePlanKey: String,
    val type: String,
    val price: String,
    val duration: String,
    val priceMicro: Long,
    val currencyCode: String
)

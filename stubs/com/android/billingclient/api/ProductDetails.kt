// Stand-in for the Google Play Billing Library's product and purchase records
// (com.android.billingclient.api), which are not served here; BillingClient.kt makes them.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases
    ) {
        override fun toString() = "SubscriptionOfferDetails(basePlanId=$basePlanId, offerId=$offerId, pricingPhases=${pricingPhases.pricingPhaseList})"
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String
    ) {
        override fun toString() = "$formattedPrice/$billingPeriod"
    }

    override fun toString() = "ProductDetails(productId=$productId, productType=$productType, name=$name, offers=$subscriptionOfferDetails)"
}

class Purchase internal constructor(
    productId: String,
    internal val productType: String,
    val purchaseToken: String,
    val purchaseTime: Long
) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val products = listOf(productId)
    /**
     * State and renewal are fixed: every purchase here reads PURCHASED and auto-renewing, where
     * the library reports what Play sends, such as PENDING or a cancelled subscription.
     */
    val purchaseState = PurchaseState.PURCHASED
    val isAutoRenewing = true
    var isAcknowledged = false
        internal set

    val originalJson: String
        get() = JSONObject()
            .put("productId", products.first())
            .put("purchaseToken", purchaseToken)
            .put("purchaseTime", purchaseTime)
            .put("autoRenewing", isAutoRenewing)
            .put("acknowledged", isAcknowledged)
            .toString()

    override fun toString() = "Purchase. Json: $originalJson"
}

class PurchaseHistoryRecord internal constructor(val purchaseTime: Long, val originalJson: String) {
    override fun toString() = "PurchaseHistoryRecord. Json: $originalJson"
}

// Stand-in for the Google Play Billing Library client (com.android.billingclient.api), which is not
// served here. A local store: its products come from stubs/billing-catalog.json (or the file the
// system property "billing.catalog" names), and it holds no payment method, so a purchase flow ends
// unpaid. Only a test's own call, BillingClient.recordPurchaseForTest, records a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchaseHistoryParams(productType)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

/** Answers at once, on the caller's thread. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        /**
         * Only the subscription type exists here; the library also defines INAPP for one-time
         * products.
         */
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * enablePendingPurchases does nothing and build never checks for it, unlike the library,
         * whose build throws when it was not called.
         */
        fun build() = BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        // Setup always succeeds and the disconnect callback is never called, whereas the library
        // binds to the Play Store service and can report an error or a disconnect.
        isReady = true
        connected = this
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = catalog.filter { p -> params.productList.any { it.productId == p.productId && it.productType == p.productType } }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.filter { it.productType == params.productType })
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        val records = purchases.filter { it.productType == params.productType }.map { PurchaseHistoryRecord(it.purchaseTime, it.originalJson) }
        listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    /** This store takes no payment: the flow ends unpaid and the purchases listener hears why. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No payment method in this store")
        listener.onPurchasesUpdated(result, null)
        return result
    }

    companion object {
        private val catalog by lazy { loadCatalog() }
        private val purchases = mutableListOf<Purchase>()
        private var connected: BillingClient? = null

        /**
         * The context is ignored; the library needs it to reach the Play Store's billing service.
         */
        @JvmStatic fun newBuilder(context: Context) = Builder()

        /**
         * Test-only: records that the user bought the catalog product [productId] and tells the last
         * connected client, as the store does when a purchase goes through.
         */
        @JvmStatic fun recordPurchaseForTest(productId: String): Purchase {
            val product = catalog.first { it.productId == productId }
            val purchase = Purchase(product.productId, product.productType, UUID.randomUUID().toString(), System.currentTimeMillis())
            purchases.add(purchase)
            connected?.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            return purchase
        }

        /** Test-only: forgets the recorded purchases, so the next test starts with a free user. */
        @JvmStatic fun clearPurchasesForTest() = purchases.clear()

        private fun loadCatalog(): List<ProductDetails> {
            val products = JSONObject(File(System.getProperty("billing.catalog", "stubs/billing-catalog.json")).readText()).getJSONArray("products")
            return products.objects().map { p ->
                val offers = p.getJSONArray("offers").objects().map { o ->
                    val phases = o.getJSONArray("pricingPhases").objects().map {
                        ProductDetails.PricingPhase(it.getString("formattedPrice"), it.getLong("priceAmountMicros"), it.getString("priceCurrencyCode"), it.getString("billingPeriod"))
                    }
                    val offerId = o.optString("offerId").ifEmpty { null }
                    // The library's offer tokens are opaque strings from Play; here one is built
                    // as productId/basePlanId/offerId, so product "pro" with base plan "monthly"
                    // and no offerId gets "pro/monthly/".
                    val token = "${p.getString("productId")}/${o.getString("basePlanId")}/${offerId ?: ""}"
                    ProductDetails.SubscriptionOfferDetails(o.getString("basePlanId"), offerId, token, ProductDetails.PricingPhases(phases))
                }
                ProductDetails(p.getString("productId"), p.getString("productType"), p.getString("name"), offers)
            }
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    }
}

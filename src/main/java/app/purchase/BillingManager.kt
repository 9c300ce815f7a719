/*
 * Manages Google Play subscription billing for one subscription product with several base plans
 * and decides whether the user currently counts as subscribed. startBillingConnection must run
 * first. It builds the client with this object as purchase listener and, once setup succeeds,
 * loads owned purchases, the product's offers and the purchase history. processPurchase sets the
 * purchased flag, which showPaywall checks before opening PaywallDialogFragment, whose selection
 * callback leads to launchPurchaseFlow. Completed purchases return through onPurchasesUpdated,
 * where they are acknowledged, reported to AnalyticsLogger and close the dialog tagged
 * subDetailsModal.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import app.paywall.PaywallDialogFragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import com.spacemushrooms.stickery.R

import java.util.Calendar
import java.util.Comparator
import java.util.TimeZone

class BillingManager : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener,
    PurchaseHistoryResponseListener {
    val tag = "UserSubscriptions"
    private val productIds = arrayListOf("month-pro", "weekly-pro", "year-pro")
    /**
     * Offers of the queried product, replaced on each product-details response and read by the
     * paywall check and the filter and finder methods.
     */
    private val subscriptionDetails = arrayListOf<SubscriptionOfferDetails>()


    private lateinit var billingClient: BillingClient
    /**
     * Default sent to analytics until launchPurchaseFlow replaces it with the activity's package
     * name.
     */
    private var packageName = "com.spacemushrooms.stickery"

    var isEnabled = true

    private var productDetails: ProductDetails? = null
    private var purchased = false
    private var selectedProduct: SubscriptionOfferDetails? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Run after a purchase is acknowledged. It starts as a no-op.
     */
    private var onDismiss: () -> Unit = DoNothingAction

    private object DoNothingAction : () -> Unit {
        override operator fun invoke() {}
    }

    companion object {
        private val INSTANCE = BillingManager()
        val instance: BillingManager
            get() {
                return BillingManager.INSTANCE
            }
    }

    /**
     * Must be called before any query or purchase method, because they read the lateinit
     * billingClient. The three queries start only after setup reports OK, and a disconnect is only
     * logged.
     */
    fun startBillingConnection(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    Log.d(tag, "Billing client successfully set up")
                    queryPurchases()
                    queryProductDetails()
                    queryHistoryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(tag, "Billing service disconnected")
            }
        })
    }

    private fun queryProductDetails() {

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("stickery_pro_sub")
                        .setProductType(ProductType.SUBS)
                        .build()
                )
            )
        // Takes the first returned product and copies all of its subscription offers, replacing
        // the previous list. Each base plan and each offer on it becomes a separate entry.
        billingClient.queryProductDetailsAsync(
            params.build()
        ) { billingResult, productDetailsList ->
            productDetails = productDetailsList.first()
            subscriptionDetails.clear()
            for (e in productDetailsList.first().subscriptionOfferDetails!!) {
                subscriptionDetails.add(e)
            }

            Log.d(tag, "Product details -> $productDetailsList")
            Log.d(tag, "Subdetails ${subscriptionDetails.size} -> $subscriptionDetails")
        }
    }

    /**
     * Adds the period to the start time and compares the result with the current epoch
     * milliseconds shifted by the default time zone's offset at this moment.
     */
    private fun isExpired(startMillis: Long, periodMillis: Long): Boolean {
        val endTime = startMillis + periodMillis
        val timeZone = TimeZone.getDefault()
        val offset = timeZone.getOffset(Calendar.getInstance().timeInMillis)
        val now = Calendar.getInstance().timeInMillis + offset
        Log.e(tag, "$endTime $now")

        return endTime < now
    }

    /**
     * Parses the purchase JSON into a map and picks the period by its productId. The yearly value
     * equals 364 days, and unknown IDs or parse errors keep the one-week default.
     */
    private fun getPurchasePeriod(skus: String): Long {
        Log.d("getPurchasePeriod", skus)
        // Anything but the yearly plan counts as one week
        var period = 604800000L
        try {
            val m = Gson().fromJson(skus, Map::class.java)

            when (m["productId"].toString()) {
                "com.dorrolor.stickery.yearly_premium" -> period = 31449600000L
                "com.dorrolor.stickery.weekly_premium" -> period = 604800000L
            }
        } catch (e: Exception) {
        }

        return period
    }

    /**
     * Resets purchased and sets it again for an active purchase: when the product is
     * stickery_pro_sub, when it auto-renews, or when a non-renewing purchase is still inside its
     * period. Pending or other states return with the flag false. Because every call resets the
     * flag, the last purchase processed decides the result when there are several.
     */
    private fun processPurchase(purchase: Purchase) {
        val skus = purchase.products.first()
        purchased = false

        Log.d(tag, purchase.toString())
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        if (skus == "stickery_pro_sub") {
            purchased = true
        }

        if (purchase.isAutoRenewing) {
            purchased = true
            AnalyticsLogger.instance.setOriginalTransactionId(purchase.purchaseToken)
        } else {
            val time = purchase.purchaseTime
            val period = getPurchasePeriod(purchase.originalJson)

            if (!isExpired(time, period)) {
                purchased = true
                AnalyticsLogger.instance.setOriginalTransactionId(purchase.purchaseToken)
            }
        }
    }

    /**
     * Only a purchased, not yet acknowledged purchase is reported to analytics with the chosen
     * offer. It is then acknowledged, the subDetailsModal dialog is dismissed and onDismiss runs.
     * Every purchase passed in is then handed to processPurchase.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            Log.d(tag, "Purchase acknowledged ${purchase.originalJson}")

            AnalyticsLogger.instance.setOriginalTransactionId(purchase.purchaseToken)
            AnalyticsLogger.instance.logPurchase(selectedProduct, packageName)
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams.build(),
                this
            )

            // fragmentManager is assigned only once launchPurchaseFlow has started a billing flow.
            // Until then the dismissal is skipped.
            fragmentManager?.let {
                Log.d(tag, "Purchase done. Dismissing paywall...")
                val modal = it.findFragmentByTag("subDetailsModal") as? DialogFragment
                modal?.dismiss()
            }

            onDismiss()
        }

        processPurchase(purchase)
    }

    /**
     * Results arrive in onPurchaseHistoryResponse. When the client is not ready, the call is only
     * logged.
     */
    fun queryHistoryPurchases() {
        if (billingClient.isReady) {
            val purchasesTask = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(ProductType.SUBS)
                .build()

            billingClient.queryPurchaseHistoryAsync(purchasesTask, this)
        } else {
            Log.e(tag, "queryHistoryPurchases: BillingClient is not ready")
        }
    }

    /**
     * Each returned subscription goes through processPurchase, so the purchased flag reflects them
     * once the callback has run.
     */
    fun queryPurchases() {
        if (billingClient.isReady) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(ProductType.SUBS)
                .build()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                if (purchases.isNullOrEmpty()) {
                    Log.i(tag, "No existing in app purchases found.")
                } else {
                    Log.i(tag, "Existing purchases: $purchases")
                    for (purchase in purchases) {
                        processPurchase(purchase)
                    }
                }
            }
        } else {
            Log.e(tag, "queryPurchases: BillingClient is not ready")
        }
    }

    /**
     * Starts both queries and returns the flag as it stands now. Both queries complete
     * asynchronously and update state only afterwards.
     */
    fun refreshPurchased(): Boolean {
        queryPurchases()
        queryHistoryPurchases()
        return purchased
    }

    /**
     * Successful updates are acknowledged one by one. Cancellation and every other error log a
     * purchase error to analytics, and an OK code with a null list also takes the generic error
     * branch.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchase: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchase != null) {
            for (purchase in purchase) {
                acknowledgePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            AnalyticsLogger.instance.logPurchaseError()
            Log.i(tag, "User cancelled purchase flow.")
        } else {
            // Handle any other error codes.
            AnalyticsLogger.instance.logPurchaseError()
            Log.i(tag, "onPurchaseUpdated error: ${billingResult.responseCode}")
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        print(billingResult.toString())
    }

    /**
     * Sorts the history by ascending purchase time and takes the last entry, the newest record,
     * then checks whether its period has run out.
     */
    override fun onPurchaseHistoryResponse(p0: BillingResult, purchase: MutableList<PurchaseHistoryRecord>?) {
        Log.i(tag, "purchase history ${purchase}")
        if (!purchase.isNullOrEmpty()) {
            val sortList = purchase.sortedWith(PurchaseTimeComparator())
            val sortedPurchase = sortList.last()
            val time = sortedPurchase.purchaseTime
            val period = getPurchasePeriod(sortedPurchase.originalJson)

            if (isExpired(time, period) && !purchased) {
                val map = Gson().fromJson(sortedPurchase.originalJson, Map::class.java)
                map["productId"].toString()
            }
        }
    }

    private fun hasSubscriptionProducts(): Boolean {
        return this.subscriptionDetails.isNotEmpty()
    }

    fun hasProducts(): Boolean {
        return hasSubscriptionProducts()
    }

    /**
     * Keeps offers whose free-or-trial status equals includeTrials. The default returns only trial
     * offers, and false returns only non-trial ones.
     */
    fun filterProducts(includeTrials: Boolean = true): List<SubscriptionOfferDetails> {
        val list = arrayListOf<SubscriptionOfferDetails>()
        for (product in this.subscriptionDetails) {
            val hasFreeTrialOffer = product.isFreeOrTrial()
            if (includeTrials == hasFreeTrialOffer) {
                list.add(product)
            }
        }

        return list
    }

    /**
     * Same result as findWeeklyProduct(false).
     */
    fun getWeeklyProduct(): SubscriptionOfferDetails? {
        return filterProducts(false).find { it.basePlanId == "weekly-pro" }
    }

    fun findMonthlyProduct(includeTrials: Boolean): SubscriptionOfferDetails? {
        return filterProducts(includeTrials).find { it.basePlanId == "month-pro" }
    }

    fun findWeeklyProduct(includeTrials: Boolean): SubscriptionOfferDetails? {
        return filterProducts(includeTrials).find { it.basePlanId == "weekly-pro" }
    }

    fun findYearlyProduct(includeTrials: Boolean): SubscriptionOfferDetails? {
        return filterProducts(includeTrials).find { it.basePlanId == "year-pro" }
    }

    /**
     * True when at least one trial offer is loaded, because filterProducts defaults to
     * includeTrials = true.
     */
    fun hasVisibleProducts(): Boolean {
        return filterProducts().isNotEmpty()
    }

    /**
     * Returns without showing anything when the user already counts as purchased. The dialog opens
     * even when no offers are loaded, together with a generic error toast.
     */
    fun showPaywall(activity: Activity, fragmentManager: FragmentManager) {
        if(purchased)
            return

        val modal =
            PaywallDialogFragment(
                {
                    launchPurchaseFlow(
                        activity,
                        it,
                        fragmentManager
                    )
                }, fragmentManager
            )
        modal.show(fragmentManager, "subDetailsModal")

        if (!hasSubscriptionProducts()) {
            Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Remembers the chosen offer and package name for the analytics event logged at
     * acknowledgement. Without loaded product details nothing is launched and fragmentManager
     * stays unchanged.
     */
    private fun launchPurchaseFlow(
        activity: Activity,
        subscriptionProduct: SubscriptionOfferDetails,
        fragmentManager: FragmentManager
    ) {
        selectedProduct = subscriptionProduct
        packageName = activity.packageName
        productDetails?.let { productDetails ->
            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(subscriptionProduct.offerToken)
                        .build()
                )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            this.fragmentManager = fragmentManager

            // Launch the billing flow
            val result = billingClient.launchBillingFlow(activity, billingFlowParams)
            Log.i(tag, "launchPurchaseFlow result " + result)
        }
    }


    /**
     * Orders history records by ascending purchase time.
     */
    class PurchaseTimeComparator: Comparator<PurchaseHistoryRecord> {
        override fun compare(o1: PurchaseHistoryRecord, o2: PurchaseHistoryRecord): Int = compareValues(o1.purchaseTime, o2.purchaseTime)
    }
}

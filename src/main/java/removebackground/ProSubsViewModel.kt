/*
 * Holds paywall state as LiveData and reads subscription offers from the BillingManager singleton.
 * It turns those offers into savings and price strings for display. The value of `loading` doubles
 * as the yearly switch: in yearly mode every lookup reads the last pricing phase, and otherwise
 * the first. setActiveOffer drives a short animation pulse through `animating`.
 */
package removebackground

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.purchase.AnalyticsLogger
import app.purchase.BillingManager
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.spacemushrooms.stickery.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class ProSubsViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Each LiveData is created on first access; selectedIndex starts at 0.
     */
    val selectedIndex        by lazy { MutableLiveData(0) }
    val loading              by lazy { MutableLiveData(false) }
    val selectedOffer        by lazy { MutableLiveData<SubscriptionOfferDetails?>(null) }
    val offers               by lazy { MutableLiveData<List<SubscriptionOfferDetails>>() }
    val animating            by lazy { MutableLiveData<Boolean>(false) }
    val processing           by lazy { MutableLiveData<Boolean?>(null) }

    /**
     * Reads the `loading` LiveData, treating null as false, so setLoading(true) switches every
     * product lookup and price formatter to yearly mode.
     */
    fun isYearly() = loading.value ?: false

    fun refreshProducts(){
        offers.value = BillingManager.instance.filterProducts(isYearly())
    }

    fun tryToLoadProducts(context: Context){
        BillingManager.instance.startBillingConnection(context)
        // `processing` stays true for three seconds and then turns false, whatever the billing
        // connection does. The job runs in viewModelScope, so it is cancelled when the view model
        // is cleared.
        processing.value = true
        viewModelScope.launch {
            delay(3000)
            processing.value = false
        }
    }

    val selectedIndexValue: Int
        get() = selectedIndex.value ?: 0

    fun findMonthly() = BillingManager.instance.findMonthlyProduct(isYearly())

    fun findWeekly() = BillingManager.instance.findWeeklyProduct(isYearly())

    fun findYearly() = BillingManager.instance.findYearlyProduct(isYearly())

    fun formatSavingsPercentage(
        context: Context,
        offer: SubscriptionOfferDetails?
    ): String {
        if (offer == null) return "--"

        // A missing weekly product gives the same "--" placeholder as a null offer.
        val weekly = findWeekly() ?: return "--"

        val priceOffer = if (isYearly()) {
            offer.pricingPhases.pricingPhaseList.last()
        } else {
            offer.pricingPhases.pricingPhaseList.first()
        }

        val priceWeekly = if (isYearly()) weekly.pricingPhases.pricingPhaseList.last() else weekly.pricingPhases.pricingPhaseList.first()

        // The offer's price spread over 52 weeks, compared with the weekly price
        val offerCost = priceOffer.priceAmountMicros
        val weeklyCost = priceWeekly.priceAmountMicros
        // The offer's price is spread over 52 weeks and set against the weekly price. For example,
        // an offer of 52,000,000 micros with a weekly price of 2,000,000 gives 1,000,000 /
        // 2,000,000 = 0.5, then 100 − 50 = 50, so "50%". A result with a fraction is truncated
        // toward zero by toInt.
        val savingsPercentage = (((100 - ((offerCost / 52.0f) / weeklyCost) * 100).toInt()))

        return context.getString(R.string.paywall_choose_option_save_percentage, "$savingsPercentage%")
    }

    fun formatPriceWithPeriod(context: Context, offer: SubscriptionOfferDetails?): String {
        if(offer == null) return "--"

        val priceRegular = if (isYearly()) {
            offer.pricingPhases.pricingPhaseList.last()
        } else {
            offer.pricingPhases.pricingPhaseList.first()
        }

        // Commas become dots, so "4,99 €" is shown as "4.99 €".
        val defaultOfferPrice = priceRegular.formattedPrice.replace(",", ".")
        var offerPeriod = ""

        val trialPeriod = if (isYearly()) {
            // Takes the first digit of the first phase's ISO 8601 billing period, so "P3D" gives
            // "3". It gives "" when the period has no digit.
            val trialPeriod = Regex("[0-9]").find(offer.pricingPhases.pricingPhaseList.first().billingPeriod)?.value ?: ""
            "${context.getString(R.string.paywall_free_trial_days, trialPeriod)} "
        } else {
            ""
        }

        val billingPeriod = priceRegular.billingPeriod
        // Only one week, one month and one year periods get a suffix. Any other period leaves an
        // empty suffix after the trailing space.
        offerPeriod = when (billingPeriod) {
            "P1W" -> context.getString(R.string.paywall_paying_week)
            "P1M" -> context.getString(R.string.paywall_paying_month)
            "P1Y" -> context.getString(R.string.paywall_paying_year)
            else -> ""
        }

        return trialPeriod + defaultOfferPrice + " " + offerPeriod
    }

    fun isPremium() = BillingManager.instance.hasVisibleProducts()

    fun onPurchaseCompleted(default: SubscriptionOfferDetails?){
        BillingManager.instance.apply {
            // isEnabled is read here and at the index choice before it is cleared at the end. Both
            // therefore see the value from before this call.
            if(isEnabled){
                AnalyticsLogger.instance.logSplashDisplayed()
            }

            if(!isEnabled && hasProducts()){
                AnalyticsLogger.instance.logPaywallAppear()
            }

            // Picks index 0 when enabled or when there are no products, otherwise 1.
            selectedIndex.value = if(isEnabled || !hasProducts()) 0 else 1
            loading.value =  false
            selectedOffer.value = default
            isEnabled = false
        }
    }

    /**
     * Compares basePlanId values. A null on one side matches a null on the other.
     */
    fun isSameOffer(offer: SubscriptionOfferDetails?)
        = offer?.basePlanId == selectedOffer.value?.basePlanId

    fun selectDefaultOffer() {
        selectedIndex.value = 1
        reselectCurrentOffer()
        AnalyticsLogger.instance.logPaywallAppear()
    }

    fun setLoading(state: Boolean){ this.loading.value = state }

    fun reselectCurrentOffer(){
        // LiveData setValue notifies observers even when the value is unchanged, so this re-emits
        // the current offer.
        selectedOffer.value = selectedOffer.value
    }

    fun hideAnimation(){
        animating.value = false
    }

    fun setActiveOffer(offer: SubscriptionOfferDetails?){
        selectedOffer.value = offer
        // Runs in a new main-dispatcher scope, because setValue must run on the main thread.
        // `animating` turns true after about 200 ms and false after about 400 ms.
        CoroutineScope(Dispatchers.Main).launch {
            delay(200)
            animating.value = true
            delay(200)
            hideAnimation()
        }
    }
}

/*
 * Sends app lifecycle and purchase events to Firebase Analytics through one shared logger, and
 * keeps install and session bookkeeping in SharedPreferences. Callers must assign
 * sharedPreferences and analyticsInstance before any logging method runs, because both are
 * lateinit. Each public log method first resends the default event parameters through
 * updateSessionState and then emits its event through logEvent, which also writes a debug log
 * line. logFirstOpen waits five seconds on the main dispatcher and bumps the stored session count.
 * It then classifies the install from the stored version key and logs either first-install or
 * returning-user events. BillingManager supplies the purchase token and the chosen offer.
 */
package app.purchase

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import com.android.billingclient.api.ProductDetails
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@SuppressLint("ApplySharedPref")
class AnalyticsLogger {

    companion object {
        /**
         * Eagerly created single instance, so the random session and user IDs below are generated
         * once per process.
         */
        private val INSTANCE = AnalyticsLogger()
        val instance: AnalyticsLogger
            get() {
                return INSTANCE
            }
    }

    /**
     * Twelve random alphanumeric characters, regenerated on each process start and attached to
     * every later event through the default parameters.
     */
    private val sessionId = (1..12).map { (('a'..'z') + ('A'..'Z') + ('0'..'9')).random() }.joinToString("")
    private var sessionCount = 0
    private var originalTransactionId = ""
    /**
     * Random nine-character ID. On a first install logFirstOpen persists it under user_id, and on
     * later launches it replaces it with the stored value.
     */
    var userId = (1..9).map { (('a'..'z') + ('A'..'Z') + ('0'..'9')).random() }.joinToString("")
    private var inPurchaseFlow = false

    lateinit var sharedPreferences: SharedPreferences
    lateinit var analyticsInstance: FirebaseAnalytics

    private fun incrementSessionCount() {
        // Adds the stored count plus one to the in-memory field. On a fresh process (field 0) with
        // 3 stored, both become 4. commit writes synchronously, which the ApplySharedPref
        // suppression permits.
        sessionCount += sharedPreferences.getInt("session_count", 0) + 1
        sharedPreferences.edit().putInt("session_count", sessionCount).commit()
    }

    /**
     * Returns true only when the version key exists with a value below 28. In that case it stores
     * 28 and keeps the previous value under installed_old_appVers, which the ce_app_update event
     * reads.
     */
    private fun checkAppUpdate(): Boolean {
        if (sharedPreferences.contains("installed_appVers")) {
            val oldVersCode = sharedPreferences.getInt("installed_appVers", 1000000)
            if (oldVersCode < 28) {
                sharedPreferences.edit().putInt("installed_appVers", 28).commit()
                sharedPreferences.edit().putInt("installed_old_appVers", oldVersCode).commit()
                return true
            }
        }
        return false
    }

    private fun isReinstall(): Boolean {
        return false
    }

    /**
     * wasInstalledBefore writes the version key as a side effect, so this must run before
     * checkAppUpdate within the same launch, as logFirstOpen does.
     */
    private fun determineInstallType(): InstallState {
        if (!wasInstalledBefore()) {
            return InstallState.firstInstall
        }
        if (isReinstall()) {
            return InstallState.reinstall
        }
        return InstallState.installed
    }

    /**
     * Reports whether the version key existed before this call and stores 28 when it did not. The
     * first call on a fresh install therefore returns false, and every later call returns true.
     */
    private fun wasInstalledBefore(): Boolean {
        val containsKey = sharedPreferences.contains("installed_appVers")
        if (!containsKey) {
            sharedPreferences.edit().putInt("installed_appVers", 28).commit()
        }
        return containsKey
    }

    private fun logEvent(event: String, params: Bundle) {
        Log.d("SendingToAnalytics", event + " " + params)

        analyticsInstance.logEvent(event, params)
    }

    /**
     * Sets the Firebase user ID and replaces the default parameters attached to all later events.
     * The transaction ID is cut to its first 99 characters.
     */
    private fun sendUserProperties() {
        analyticsInstance.setUserId(userId)

        val props = Bundle()
        props.putString("cp_session_id", sessionId)
        props.putString("cp_preferred_language", Locale.getDefault().language)
        props.putString("cp_user_region", Locale.getDefault().country)
        props.putString("cp_countryId", Locale.getDefault().country)
        props.putString("cp_originalTransId", originalTransactionId.take(99))
        props.putString("cp_app_version", "2.3")

        analyticsInstance.setDefaultEventParameters(props)
    }

    /**
     * Records whether a purchase is in progress and resends the default parameters, so the current
     * transaction ID and locale accompany the caller's next event.
     */
    private fun updateSessionState(inPurchaseFlow: Boolean) {
        this.inPurchaseFlow = inPurchaseFlow
        sendUserProperties()
    }

    private fun storeUserId() {
        sharedPreferences.edit().putString("user_id", userId).commit()
    }

    fun logSplashDisplayed() {
        updateSessionState(false)
        logEvent("ce_splashscreen_did_appear", Bundle())
    }

    fun logPurchaseInitialized() {
        updateSessionState(false)
        logEvent("ce_purchase_initialized", Bundle())
    }

    fun logSplashContinue() {
        updateSessionState(false)
        logEvent("ce_splash_continue_tap", Bundle())
    }

    /**
     * Logs ce_did_purchase only for a non-null offer. The product ID is the package name joined to
     * the base plan ID, and currency and price come from the last pricing phase. Integer division
     * drops the fraction, so 4,990,000 micros is logged as "4".
     */
    fun logPurchase(
        selectedProduct: ProductDetails.SubscriptionOfferDetails?,
        packageName: String
    ) {
        updateSessionState(true)

        if (selectedProduct != null) {
            val params = Bundle()
            params.putString("cp_product_id", "${packageName}.${selectedProduct.basePlanId}")
            params.putString("cp_currency_code", selectedProduct.pricingPhases.pricingPhaseList.last().priceCurrencyCode)
            params.putString("cp_price", (selectedProduct.pricingPhases.pricingPhaseList.last().priceAmountMicros / 1000000).toInt().toString())

            logEvent("ce_did_purchase", params)
        }
    }

    fun logPurchaseError() {
        updateSessionState(false)
        logEvent("ce_purchase_error", Bundle())
    }

    fun logFirstOpen() {
        // Runs on the main thread after a five-second delay, so both lateinit fields must be
        // assigned by then.
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000)

            incrementSessionCount()

            when (determineInstallType()) {
                InstallState.firstInstall -> {
                    storeUserId()
                    sendUserProperties()

                    // Formats the current instant in UTC as date and 24-hour time with a literal Z
                    // suffix. The fixed locale makes the output independent of the device locale.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'Z'", Locale.ITALY)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val params = Bundle()
                    params.putBoolean("cp_is_fresh_install", true)
                    params.putBoolean("cp_installed_before_gca", false)
                    params.putString("cp_first_install_date", sdf.format(Date()))
                    // These events go to Firebase directly and skip the debug log written by
                    // logEvent.
                    analyticsInstance.logEvent("ce_first_open", params)
                    analyticsInstance.logEvent("ce_session_start", Bundle())
                }
                InstallState.reinstall -> {
                }
                InstallState.installed -> {
                    // Restores the persisted ID before the properties are sent, falling back to
                    // the current random ID if none was stored.
                    userId = sharedPreferences.getString("user_id", userId)!!

                    sendUserProperties()
                    analyticsInstance.logEvent("ce_session_start", Bundle())

                    if (checkAppUpdate()) {
                        val oldVersCode = sharedPreferences.getInt("installed_old_appVers", 1)
                        val params = Bundle()
                        params.putInt("cp_old_app_version", oldVersCode)
                        analyticsInstance.logEvent("ce_app_update", params)
                    }
                }
            }
        }
    }

    fun logPaywallDismissed() {
        updateSessionState(false)
        logEvent("ce_paywall_dismissed", Bundle())
    }

    fun logPaywallAppear() {
        updateSessionState(false)
        logEvent("ce_paywall_appear", Bundle())
    }

    /**
     * A null token is ignored, so the earlier ID is kept. A non-null token is sent out immediately
     * in the default parameters.
     */
    fun setOriginalTransactionId(originalTransId: String?) {
        if (originalTransId != null) {
            originalTransactionId = originalTransId
            sendUserProperties()
        }
    }
}

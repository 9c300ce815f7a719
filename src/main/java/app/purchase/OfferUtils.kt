/*
 * Treats an offer as free or trial when its id contains either word, case-sensitively; a null id
 * gives false.
 */
package app.purchase

import com.android.billingclient.api.ProductDetails

fun ProductDetails.SubscriptionOfferDetails.isFreeOrTrial(): Boolean{
    val offerId = offerId ?: ""
    return offerId.contains("free") || offerId.contains("trial")
}

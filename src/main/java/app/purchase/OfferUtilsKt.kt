package app.purchase

import com.android.billingclient.api.f_2

fun f_2.e_2.isFreeOrTrial(): Boolean{
    // Matching is a case-sensitive substring search, so "Trial" or "FREE" would not match.
    val offerId = b() ?: ""
    return offerId.contains("free") || offerId.contains("trial")
}

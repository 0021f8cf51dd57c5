/*
 * BillingWebservice is built through create() and offers hooks that take a set of purchases,
 * return purchases, and take a consume result; getPurchases returns a new Any on each call.
 */
package ru.zenvotia.callsblockerplus.billingrepo

import com.android.billingclient.api.Purchase

class BillingWebservice {

    companion object {

        fun create(): BillingWebservice = BillingWebservice()
    }

    fun updateServer(purchases: Set<Purchase>) {

    }

    fun getPurchases(): Any {
        return Any()
    }

    fun onConsumeResponse(purchaseToken: String?, responseCode: Int) {

    }
}

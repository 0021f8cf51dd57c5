/*
 * Handles the Play Billing answer to a purchase acknowledgement and picks the next step by its
 * response code. A success is only logged. ITEM_NOT_OWNED queries the in-app purchases and
 * acknowledges each one. A retryable error re-sends the acknowledgement for the stored token with
 * a growing delay between attempts. A non-retryable error is logged and then thrown. acknowledge
 * builds the request and passes it to the billing client, and the companion keeps one shared
 * listener that is created on the first request.
 */
package ru.zenvotia.callsblockerplus.billingrepo

import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ru.zenvotia.callsblockerplus.utils.Logger

class AcknowledgePurchaseListener(
    val application: Application,
    val billingClient: BillingClient,
    val purchaseToken: String
) : AcknowledgePurchaseResponseListener {

    /**
     * Runs block maxTries times in total: maxTries - 1 attempts inside the loop, each after a
     * delay, then a final attempt whose value or exception is returned. Failures inside the loop
     * are logged and swallowed. With maxTries = 3, initialDelay = 2000 and retryFactor = 2, it
     * waits 2000 ms and tries, waits 4000 ms and tries, then runs block once more with no wait.
     */
    private suspend fun <T> retryWithBackoff(
        maxTries: Int,
        initialDelay: Long,
        retryFactor: Int,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelay
        // If maxTries is 1 or less, repeat runs zero times and block runs once right away.
        repeat(maxTries - 1) {
            delay(currentDelay)
            runCatching {
                block()
                Logger.d("Retry succeeded")
            }.onFailure {
                Logger.e("Retry Failed -- Cause: ${it.cause} -- Message: ${it.message}")
            }
            currentDelay *= retryFactor
        }
        return block()
    }

    override fun onAcknowledgePurchaseResponse(accBillingResult: BillingResult) {
        Logger.d("purchaseToken=${purchaseToken}")

        val playBillingResponseCode = accBillingResult.responseCode
        Logger.d("playBillingResponseCode=${playBillingResponseCode}")

        // A code in none of the listed groups, such as USER_CANCELED, gets no action, because this
        // when is a statement with no else branch.
        when (playBillingResponseCode) {
            // Success
            BillingClient.BillingResponseCode.OK -> Logger.d("Acknowledgement was successful")

            // Item not owned failure
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                Logger.d("Acknowledgement failed with ITEM_NOT_OWNED")

                // Acknowledge all in-app purchases
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                ) { billingResult, purchaseList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        for (purchase in purchaseList) {
                            acknowledge(purchase.purchaseToken)
                        }
                    }
                }
            }

            // Retry failures
            in setOf(
                BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
            ) -> {
                Logger.d(
                    "Acknowledgement failed, but can be retried --" +
                            "\nResponse Code: ${accBillingResult.responseCode} --" +
                            "\nDebug Message: ${accBillingResult.debugMessage}"
                )
                // runBlocking holds the calling thread for the whole backoff, at least 6000 ms of
                // delays, until the last attempt returns.
                runBlocking {
                    retryWithBackoff(
                        maxTries = 3,
                        initialDelay = 2000L,
                        retryFactor = 2,
                        block = { acknowledge(purchaseToken) }
                    )
                }
            }

            // No retry failures
            in setOf(
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
            ) -> {
                Logger.e(
                    "Acknowledgement failed and cannot be retried --" +
                            "\nResponse Code: ${accBillingResult.responseCode}--" +
                            "\nDebug Message : ${accBillingResult.debugMessage}"
                )

                // After logging, the response is turned into a thrown exception rather than a
                // return value.
                throw Exception("Failed to acknowledge the purchase!")
            }
        }
    }

    /**
     * The returned value is whatever acknowledgeResult holds when this line finishes, which is not
     * necessarily the callback's result.
     */
    fun acknowledge(purchaseToken: String) = run {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()

        var acknowledgeResult = BillingResult()

        // The callback here is a lambda rather than this listener, so the answer to this
        // acknowledgement never reaches onAcknowledgePurchaseResponse.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgeResult = it }

        acknowledgeResult
    }

    companion object {
        /**
         * Holds the first listener that was created. Later getInstance calls return it and ignore
         * their arguments, including a new purchaseToken.
         */
        private var instance: AcknowledgePurchaseListener? = null

        fun getInstance(
            application: Application,
            billingClient: BillingClient,
            purchaseToken: String
        ): AcknowledgePurchaseListener {
            if (instance == null) {
                instance = AcknowledgePurchaseListener(
                    application,
                    billingClient,
                    purchaseToken
                )
            }
            return instance!!
        }
    }

}

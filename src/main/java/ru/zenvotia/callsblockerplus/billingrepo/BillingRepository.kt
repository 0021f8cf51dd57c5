/*
 * Connects the app to Google Play Billing for its in-app premium product and mirrors product and
 * entitlement data into a local database that the UI observes as LiveData.
 * startDataSourceConnections builds the client and starts connecting. A successful setup then
 * requests product details and existing purchases. Product details are kept in productDetailsList
 * and written to the database, and launchBillingFlow later reads that list to start a purchase.
 * Purchases, whether restored by a query or reported after a purchase, all pass through
 * handlePurchase, which acknowledges them. ConnectionRetryPolicy supplies the reconnect backoff
 * and the wait for a ready client that every request goes through.
 */
package ru.zenvotia.callsblockerplus.billingrepo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenvotia.callsblockerplus.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.callsblockerplus.billingrepo.localdb.CachedPurchase
import ru.zenvotia.callsblockerplus.billingrepo.localdb.Entitlement
import ru.zenvotia.callsblockerplus.billingrepo.localdb.FullPremiumVersion
import ru.zenvotia.callsblockerplus.billingrepo.localdb.GoldStatus
import ru.zenvotia.callsblockerplus.billingrepo.localdb.LocalBillingDb
import ru.zenvotia.callsblockerplus.utils.Logger

/**
 * Only one instance is meant to exist, obtained through getInstance. The same object serves as the
 * client's purchase listener, connection listener and product-details listener, so every billing
 * callback lands on it.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    /**
     * Assigned in initBillingClient. Any method that touches it before startDataSourceConnections
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Null until onProductDetailsResponse receives a non-empty list. launchBillingFlow does
     * nothing while it is null.
     */
    private var productDetailsList: List<ProductDetails>? = null
    private lateinit var webservice: BillingWebservice
    /**
     * May be assigned either by startDataSourceConnections or by whichever LiveData getter runs
     * first.
     */
    private lateinit var localCacheBillingClient: LocalBillingDb

    // LiveData для отображения списков продуктов.
    val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        // Lets observers get this LiveData before startDataSourceConnections has run, by opening
        // the database on demand instead of hitting an uninitialized lateinit.
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.skuDetailsDao().getSubscriptionSkuDetails()
    }

    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.skuDetailsDao().getInappSkuDetails()
    }

    // LiveData для отображения статуса подписок gold.
    val goldStatusLiveData: LiveData<GoldStatus> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.entitlementsDao().getGoldStatus()
    }

    // LiveData для отображения информации о разовой покупке.
    val fullPremiumVersionLiveData: LiveData<FullPremiumVersion> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.entitlementsDao().getFullPremiumVersion()
    }

    // Константы и методы для создания единственного метода доступа.
    companion object {
        @Volatile
        private var INSTANCE: BillingRepository? = null
        /**
         * Double-checked locking on the volatile INSTANCE. The first comparison avoids taking the
         * lock on the common path, and the second stops two threads from both building a
         * repository for the same Application.
         */
        fun getInstance(application: Application): BillingRepository {
            // A repository made for another Application object is replaced, so purchases are
            // written to the current one (the tests start a new Application in one process).
            if (INSTANCE?.application != application) {
                synchronized(this) {
                    if (INSTANCE?.application != application) {
                        INSTANCE = BillingRepository(application)
                    }
                }
            }
            // Non-null here, because the block above assigns INSTANCE whenever it did not already
            // belong to this application.
            return INSTANCE!!
        }
    }

    /**
     * Must run before any query, purchase or endDataSourceConnections call. The billing client is
     * built first and starts connecting asynchronously. The local database is assigned afterwards,
     * and the product-details callback writes through it.
     */
    fun startDataSourceConnections() {
        Logger.d("BIL_ BillingRepository: " + " SDC_ startDataSourceConnections")
        initBillingClient()
        webservice = BillingWebservice.create()
        localCacheBillingClient = LocalBillingDb.getInstance(application)
    }


    /**
     * Requires a prior startDataSourceConnections, since playStoreBillingClient is lateinit.
     */
    fun endDataSourceConnections() {
        playStoreBillingClient.endConnection()
        Logger.d("BIL_ BillingRepository: " + " SDC_ endDataSourceConnections")
    }

    /**
     * Returns true when a new connection attempt was started and false when the client was already
     * ready. The result arrives later in onBillingSetupFinished.
     */
    private fun connectToPlayBillingService(): Boolean {
        Logger.d("BIL_ BillingRepository: " + " SDC_6 connectToPlayBillingService")
        return if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            true
        } else {
            false
        }
    }

    private fun initBillingClient() {
        // Pending purchases are enabled, so a purchase can arrive in a non-PURCHASED state that
        // handlePurchase leaves unacknowledged. This repository receives every purchase update.
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        connectToPlayBillingService()
    }

    /**
     * Runs after each startConnection attempt, including the ones made by runWhenReady and by the
     * reconnect backoff.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Logger.d("BIL_ BillingRepository: " + " SDC_ onBillingSetupFinished successfully")
                // Успешное подключение, сбрасываем счетчик попыток
                ConnectionRetryPolicy.resetRetryCounter()
                // Only the in-app list is requested here. Its response feeds productDetailsList,
                // which launchBillingFlow depends on.
                querySkuDetailsAsync(BillingClient.ProductType.INAPP, SkuIds.INAPP_SKUS)
                queryPurchasesAsync()
                // и передаем в настройки определенное число
                try {
                    // Stores the fixed value 3 under this key on every successful setup. A failure
                    // to write is only logged and does not affect the queries already started.
                    application.applicationContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("isOnBillingSetupFinished", 3)
                        .apply()
                } catch (e: Exception) {
                    Logger.e("Err SDC_:" + e.localizedMessage)
                }
            }
            // This case is only logged. No error broadcast is sent and no reconnect is scheduled.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.d(
                    "BIL_ BillingRepository: " + " SDC_ onBillingSetupFinished but billing is not available on this device"
                )
            }
            else -> {
                // Every other failure code broadcasts this action so that listeners elsewhere in
                // the app can react.
                application.applicationContext.sendBroadcast(
                    Intent("ACTION_BILLING_CONNECTION_ERROR")
                )
                Logger.d(
                    "BIL_ BillingRepository: " + " SDC_ onBillingSetupFinished with failure " +
                            "response code: $billingResult"
                )
            }
        }
    }

    /**
     * Each disconnect schedules one reconnect attempt, with the delay growing until a successful
     * setup resets the counter.
     */
    override fun onBillingServiceDisconnected() {
        Logger.d("BIL_ BillingRepository: " + " SDC_ onBillingServiceDisconnected")
        // попытки переподключения
        ConnectionRetryPolicy.retryWithBackoff {
            connectToPlayBillingService()
        }
    }


    /**
     * Query Google Play Billing for existing purchases.
     */
    fun queryPurchasesAsync() {
        // The query runs on the main thread after the readiness wait, so it can be called before
        // the connection is up.
        ConnectionRetryPolicy.runWhenReady(playStoreBillingClient, this) {
            queryInAppPurchases()
        }
    }

    private fun queryInAppPurchases() {
        Logger.d("BIL_ BillingRepository: " + " SDC_ queryPurchasesAsync called")
        //проверка на покупку
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()


        // The listener overload returns nothing, so result is always Unit and the log line shows
        // only that. The purchases themselves arrive in the callback.
        val result: Unit = playStoreBillingClient.queryPurchasesAsync(queryPurchasesParams) {
                result, list ->
            handleQueryPurchasesResult(result, list)
        }

        Logger.d("queryPurchasesAsync result=$result")
    }

    private fun handleQueryPurchasesResult(billingResult: BillingResult, list: List<Purchase>) {
        Logger.d("FRW_ BBL_ SDC_ purchaseList=" + list)


        // An empty list or a failed response is treated the same way and only logged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list.isNotEmpty()) {
            for (purchase in list) {
                Logger.d("SDC_ was purchase=$purchase")
                // isShowToast is false, so restored purchases are acknowledged if needed but never
                // trigger the thanks broadcast or rewrite the buying time.
                handlePurchase(purchase, false)
            }
        } else {
            Logger.d("SDC_ FRW_ Timber no good response billing")
        }
    }


    /**
     * Records the current time in the throttle preferences on every call.
     */
    private fun queryPurchasesFromSecureServer() {
        prepareSecureQuery()
        InvocationThrottle.recordInvocation(application)
    }

    private fun prepareSecureQuery() {
    }

    /**
     * Starts a purchase only if product details have already arrived. Matching is by product id
     * against the cached ProductDetails list, and no purchase starts when nothing matches.
     */
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        Logger.d("SDC_ BBL_ launchBillingFlow")
        // This catch only covers code that runs before the coroutine is launched. Exceptions
        // thrown inside the coroutine do not reach it.
        try {

            if (productDetailsList != null) {
                Logger.d("SDC_ BBL_ prodDetailsList not null")

                CoroutineScope(Job() + Dispatchers.IO).launch {
                    // Reads the property when the loop starts. A later onProductDetailsResponse
                    // replaces the reference but not the list being iterated.
                    for (item: ProductDetails in productDetailsList!!) {
                        Logger.d("SDC_ BBL_ item.productId =" + item.productId)
                        Logger.d("SDC_ BBL_ augmentedSkuDetails.product =" + augmentedSkuDetails.product)
                        if (item.productId == augmentedSkuDetails.product) {
                            // A product with subscription offers is launched with the token of its
                            // first offer. An in-app product has no offer details and falls
                            // through to the params without a token.
                            val productDetailsParamsList = item.subscriptionOfferDetails?.get(0)?.offerToken?.let { offerToken ->
                                listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(item)
                                    .setOfferToken(offerToken)
                                    .build())
                            } ?: run {
                                listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(item)
                                    .build())
                            }


                            val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()



                            // Hands the launch to the main thread, after a 2 second wait if the
                            // client is not ready.
                            ConnectionRetryPolicy.runWhenReady(
                                playStoreBillingClient,
                                this@BillingRepository
                            ) {
                                Logger.d("SDC_ BBL_ taskExecutionRetryPolicy")
                                // вот тут происходит покупка
                                playStoreBillingClient.launchBillingFlow(
                                    activity,
                                    billingFlowParams
                                )
                            }
                        }

                    }
                }


            } else {
                Logger.d("SDC_ prodDetailsList null")
            }

        } catch (err: Exception) {
            Logger.e("SDC_ err:" + err.localizedMessage)

        }
    }

    /**
     * Builds one query entry per product id and sends them all in a single request. The reply
     * comes back through onProductDetailsResponse, because this repository is passed as the
     * listener. Each entry is given the in-app type, and skuType appears only in the log.
     */
    private fun querySkuDetailsAsync(@BillingClient.ProductType skuType: String, productIds: List<String>) {

        try {
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            for (productId in productIds) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            }
            val productQueryList = ImmutableList.copyOf(productList)

            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productQueryList)
                    .build()

            // A synchronous failure while building the params is caught below. The request itself
            // runs later on the main thread.
            ConnectionRetryPolicy.runWhenReady(playStoreBillingClient, this) {
                Logger.d("BIL_ BillingRepository: " + " SDC_ querySkuDetailsAsync for $skuType")
                playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this)
                //getting the productDetailsList property
                //this property is set in ProductDetailsResponseListener.onProductDetailsResponse
            }
        } catch (err: Exception) {
            Logger.e("SDC_ e:" + err.localizedMessage)
        }
    }

    /**
     * Both branches below only log. The caching that follows runs for any response code, as long
     * as the list is not empty.
     */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<ProductDetails>
    ) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Logger.d(" DFG_ SDC_ SkuDetails query responded with success. List: " + skuDetailsList)

            }
            else -> {
                Logger.d("DFG_ SDC_ SkuDetails query failed with response:" + responseCode)

            }
        }
        Logger.d(" DFG_ SDC_ SkuDetails List size: " + skuDetailsList.size)

        // An empty reply keeps the previously cached productDetailsList rather than clearing it.
        if (skuDetailsList.isNotEmpty() ) {

            // toList makes a separate read-only copy, so later changes to the callback's mutable
            // list cannot affect the cached details.
            val detailsList = skuDetailsList.toList()
            productDetailsList = detailsList

            // добавление метаданных (о цене) к списку данных (об идентификаторах)
            CoroutineScope(Job() + Dispatchers.IO).launch {
                for (skuDetail in detailsList) {
                    Logger.d("DFG_ SDC_ SkuDetails skuDetail: " + skuDetail)
                    // Each product is written on the IO dispatcher, adding price metadata to the
                    // stored product rows that the sku-details LiveData exposes.
                    localCacheBillingClient.skuDetailsDao().insertOrUpdate(skuDetail)
                }
            }

        }
    }


    /**
     * Receives the outcome of launchBillingFlow and any purchase updates the client reports. A
     * null purchases list under OK is simply ignored.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.apply { forEach { purchase ->
                    Logger.d("SDC_3 onPurchasesUpdated")

                    // isShowToast is true, so a newly bought, unacknowledged purchase also
                    // triggers the thanks broadcast and the preference writes.
                    handlePurchase(purchase, true)
                } }
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.d(
                    "SDC_ Your app's configuration is incorrect. Review in the Google Play \n" +
                            "Console. Possible causes of this error include: APK is not signed with \n" +
                            "release key; SKU productId mismatch."
                )
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.d(" SDC_ salready owned items")
                // Re-queries existing purchases so that the owned item is processed and
                // acknowledged through handlePurchase.
                queryPurchasesAsync()
            }
            else -> {
                Logger.d(
                    "BIL_ BillingRepository: " +
                            " SDC_ BillingClient.BillingResponse error code: $responseCode"
                )
            }
        }


    }

    /**
     * Called for both restored and new purchases. isShowToast decides whether user-facing side
     * effects happen.
     */
    private fun handlePurchase(purchase: Purchase, isShowToast: Boolean) {
        Logger.d("SDC_3 handlePurchase")

        // Both helper calls run for every purchase state, before the PURCHASED check below.
        BillingHelper.getInstance()!!.handleWasPurchases(application.applicationContext, purchase)
        BillingHelper.getInstance()!!.checkIfNeedDisablePremiumAfter3Days(
            application.applicationContext,
            purchase
        )
        // Pending or other states skip acknowledgement entirely. Such a purchase is handled when a
        // later update or query reports it as PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Logger.d("BIL_ BBL_ SDC_3 handlePurchase purchase.purchaseState == Purchase.PurchaseState.PURCHASED")
            // Already acknowledged purchases are neither acknowledged again nor given the thanks
            // broadcast, even when isShowToast is true.
            if (!purchase.isAcknowledged) {
                Logger.d("purchase.purchaseToken=" + purchase.purchaseToken)
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                Logger.d("SDC_3 handlePurchase acknowledgePurchase")
                // The acknowledgement result is delivered to this listener, which is given the
                // client and the token of this purchase.
                val instance = AcknowledgePurchaseListener.getInstance(
                    application,
                    playStoreBillingClient,
                    purchase.purchaseToken
                )

                playStoreBillingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    instance
                )

                // The thanks broadcast and the preference writes happen only for a fresh purchase
                // reported by onPurchasesUpdated.
                if (isShowToast) {
                    try {
                        application.applicationContext.sendBroadcast(
                            Intent("ACTION_SHOW_THANKS_TOAST")
                        )
                        val editor =
                            application.applicationContext.getSharedPreferences(
                                "MainPref",
                                Context.MODE_PRIVATE
                            )
                                .edit()
                        // The buying time is stored as epoch milliseconds. The paid flag below
                        // goes through a separate editor, and each apply is written independently.
                        editor.putLong("timeOfBuying", System.currentTimeMillis())
                            .apply()
                        application.applicationContext.getSharedPreferences(
                            "MainPref",
                            Context.MODE_PRIVATE
                        ).edit().putBoolean("paid", true).apply()



                        try {
                            val itemList = purchase.products
                            for (item in itemList) {
                                Logger.d("SIL_ item=$item")
                                // Only the premium product sends this broadcast, with the extra
                                // set to false. Any other product ids in the purchase are just
                                // logged.
                                if (item == SkuIds.PREMIUM_SKU) {
                                    application.applicationContext.sendBroadcast(
                                        Intent("ACTION_BROADCAST_SHOW_ADS")
                                            .putExtra("EXTRA_BROADCAST_SHOW_ADS", false)
                                    )
                                }
                            }
                        } catch (err: Exception) {
                            Logger.e(err.localizedMessage)
                        }
                    } catch (err: Exception) {
                        Logger.e(err.localizedMessage)
                    }
                }
            } else {
                Logger.d("handlePurchase isAcknowledged but not had been calling function playStoreBillingClient.acknowledgePurchase")
            }
        } else {
            Logger.d("BIL_ SDC_3 handlePurchase state NOT PURCHASED")
        }
    }


    @Throws(IOException::class)
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Закодированная в base64 строка открытого ключа из консоли Google Play.
        return Security.verifyPurchase(
            "YOUR_BASE64_ENCODED_PUBLIC_KEY",
            purchase.originalJson, purchase.signature
        )
    }

    /**
     * Takes the purchases as given and performs no work.
     */
    private fun sendPurchasesToServer(purchases: List<Purchase>) {
    }


    /**
     * Returns null instead of throwing when the query fails, and also when the local database has
     * not been assigned yet.
     */
    fun getFromLocalDatabase(): List<CachedPurchase>? {
        try {
            return localCacheBillingClient.purchaseDao().getPurchases()
        } catch (e: Exception) {
            Logger.e("e:$e")
        }
        return null
    }

    /**
     * Switches to the IO dispatcher itself, so callers may invoke it from any coroutine.
     */
    @WorkerThread
    internal suspend fun insertEntitlement(entitlement: Entitlement) {
        withContext(Dispatchers.IO) {
            localCacheBillingClient.entitlementsDao().insert(entitlement)
        }
    }

    /**
     * Runs on a new IO coroutine and returns immediately. Each purchase containing the premium
     * product stores a FullPremiumVersion(true) entitlement and updates that product's purchasable
     * flag from mayPurchase().
     */
    private fun saveToLocalDatabase(newBatch: List<Purchase>, allPurchases: List<Purchase>) {
        CoroutineScope(Job() + Dispatchers.IO).launch {

            for (i in newBatch.indices) {

                val items = newBatch.get(i).products
                for (item in items) {
                    if (item == SkuIds.PREMIUM_SKU) {
                        val fullPremiumVersion = FullPremiumVersion(true)
                        insertEntitlement(fullPremiumVersion)
                        localCacheBillingClient.skuDetailsDao()
                            .insertOrUpdate(
                                SkuIds.PREMIUM_SKU,
                                fullPremiumVersion.mayPurchase()
                            )
                    }
                }

            }

            // The whole batch is stored in one insert, after all entitlements have been written.
            localCacheBillingClient.purchaseDao().insert(*newBatch.toTypedArray())
        }
    }

    // Константы, идентификаторы SKU, а также списки SKU.
    private object SkuIds {

        /**
         * The single product queried at setup, and the id that triggers the ads broadcast and the
         * premium entitlement.
         */
        val PREMIUM_SKU = "zenvotia_callblocker_activate_prem_functions_4"

        private const val GOLD_MONTHLY_SKU = "gold_monthly"
        private const val GOLD_YEARLY_SKU = "gold_yearly"

        private val SUBSCRIPTION_SKUS = listOf(GOLD_MONTHLY_SKU, GOLD_YEARLY_SKU)
        val INAPP_SKUS = listOf(PREMIUM_SKU)
    }

    // Логика отложенных запросов для управления скоростью работы некоторых операций.
    private object ConnectionRetryPolicy {
        private const val baseDelayMillis = 500
        private const val maxRetries = 5
        /**
         * Starts at 1, so after a reset the first backoff delay is 2^1 × 500 = 1000 ms.
         */
        private val retryCounter = AtomicInteger(1)
        /**
         * Fixed wait used by runWhenReady after it starts a connection.
         */
        private const val taskDelayMillis = 2000L

        /**
         * The counter is read and incremented atomically, so concurrent calls each get their own
         * step. For steps 1 to 4 the delays are 1000, 2000, 4000 and 8000 ms. Once the counter
         * reaches 5, further disconnects schedule nothing until resetRetryCounter runs.
         */
        fun retryWithBackoff(block: () -> Unit) {
            Logger.d("SDC_ connectionRetryPolicy")
            CoroutineScope(Job() + Dispatchers.Main).launch {
                val counter = retryCounter.getAndIncrement()
                if (counter < maxRetries) {
                    // The delay is 2 to the power of counter, times baseDelayMillis. For example,
                    // counter 3 gives 8 × 500 = 4000 ms.
                    delay(((2.0.pow(counter.toDouble())).toFloat() * baseDelayMillis).toLong())
                    block()
                }
            }
        }

        /**
         * Called only after a successful setup, which reopens the full backoff sequence.
         */
        fun resetRetryCounter() {
            Logger.d("SDC_ resetConnectionRetryPolicyCounter")
            retryCounter.set(1)
        }

        /**
         * If the client is not ready, this starts a connection and waits a fixed 2000 ms. The task
         * then runs on the main thread whether or not the connection has finished by then.
         */
        fun runWhenReady(
            billingClient: BillingClient,
            billingRepository: BillingRepository,
            task: () -> Unit
        ) {
            // ожидание для подключения к клиенту BillingClient
            CoroutineScope(Job() + Dispatchers.Main).launch {
                if (!billingClient.isReady) {
                    Logger.d("SDC_ taskExecutionRetryPolicy billing not ready")
                    billingClient.startConnection(billingRepository)
                    delay(taskDelayMillis)
                }
                task()
            }
        }
    }

    private object InvocationThrottle {
        private const val lastInvocationKey = "lastInvocationTime"
        private const val prefsName = "BillingRepository.Throttle"
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms, which fits in an Int.
         */
        private const val throttleIntervalMillis = 2 * 60 * 60 * 1000   // каждые 2 часа

        /**
         * Stores the current epoch milliseconds in a preferences file separate from MainPref,
         * overwriting the previous timestamp.
         */
        fun recordInvocation(context: Context) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().apply {
                    putLong(lastInvocationKey, Date().time)
                }.apply()
        }

    }

}

/*
 * Gives UI code access to the billing repository. Construction obtains the repository from
 * BillingRepository.getInstance, opens its data source connections and captures its premium,
 * gold-status and SKU LiveData. The other methods pass purchase launches, purchase queries and
 * connection start or stop on to the repository. Connections opened in init are closed in
 * onCleared, or earlier through closeBilling.
 */
package ru.zenvotia.callsblockerplus.billingrepo.viewmodels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import ru.zenvotia.callsblockerplus.billingrepo.BillingRepository
import ru.zenvotia.callsblockerplus.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.callsblockerplus.billingrepo.localdb.CachedPurchase
import ru.zenvotia.callsblockerplus.billingrepo.localdb.FullPremiumVersion
import ru.zenvotia.callsblockerplus.billingrepo.localdb.GoldStatus
import ru.zenvotia.callsblockerplus.utils.Logger

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Coroutine scope on the main dispatcher; its Job is cancelled in onCleared and in
     * closeBilling.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    private val tag = "BillingViewModel"
    private var repository: BillingRepository
    private val application: Application

    private val fullPremiumVersionLiveData: LiveData<FullPremiumVersion>
    private val goldStatusLiveData: LiveData<GoldStatus>
    private val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>>
    /**
     * Of the four LiveData references, only the in-app SKU list is public; the other three are
     * captured but kept private.
     */
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>>

    val app:Application get() = application

    init {
        Logger.d("SDC_ BillingViewModel init")
        this.application = application
        repository = BillingRepository.getInstance(application)
        // Connections are started before the LiveData fields below are read from the repository;
        // startConnection can open them again after closeBilling.
        repository.startDataSourceConnections()
        fullPremiumVersionLiveData = repository.fullPremiumVersionLiveData
        goldStatusLiveData = repository.goldStatusLiveData
        subsSkuDetailsListLiveData = repository.subsSkuDetailsListLiveData
        inappSkuDetailsListLiveData = repository.inappSkuDetailsListLiveData
    }


    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        repository.launchBillingFlow(activity, augmentedSkuDetails)
    }

    fun queryPurchases(){
        repository.queryPurchasesAsync()
    }

    fun startConnection() {
     repository.startDataSourceConnections()
    }

    /** Called when the viewModel dies. We don't need to keep the connection open, so we clean up */
    override fun onCleared() {
        super.onCleared()
        Logger.d("SDC_ BBL_ BIL_ onCleared")
        // Repository connections are ended before the scope is cancelled.
        repository.endDataSourceConnections()
        scope.coroutineContext.cancel()
    }

    fun queryPurchasesFromDB(): List<CachedPurchase>? {
        // May return null; the value comes straight from the repository's local database read.
        return repository.getFromLocalDatabase()
    }

    /** Clean up the connections and jobs when the ViewModel closes */
    fun closeBilling(){
        // Does the same teardown as onCleared, but logs any exception instead of throwing it, so
        // it can be called before the ViewModel is cleared.
        try {
            repository.endDataSourceConnections()
            scope?.coroutineContext?.cancel()
        }catch (e:Exception){
            Logger.e("SDC_ Err:"+e.localizedMessage)
        }
    }
}

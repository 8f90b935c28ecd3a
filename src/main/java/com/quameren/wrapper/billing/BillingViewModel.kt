package com.quameren.wrapper.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.billing.model.SkuItem
import billing.repo.BillingRepository
import com.android.billingclient.api.SkuDetails

/**
 * The upgrade screen's state: the repository's status and payment outcome, and the gold and
 * platinum product lists from the local cache. Creating it starts the repository's connections.
 */
class BillingViewModel(application: Application, memberId: Int, memberLang: String) : ViewModel() {
    private val repository = BillingRepository.getInstance(application, memberId, memberLang)

    val statusMessage = repository.getStatusLiveData()
    val paymentState = repository.getPaymentLiveData()
    val goldProducts = MutableLiveData<List<SkuItem>>()
    val platinumProducts = MutableLiveData<List<SkuItem>>()

    private val goldFeed = Observer<List<SkuItem>> { goldProducts.value = it }
    private val platinumFeed = Observer<List<SkuItem>> { platinumProducts.value = it }

    init {
        repository.startDataSourceConnections()
        repository.goldSkus.observeForever(goldFeed)
        repository.platinumSkus.observeForever(platinumFeed)
    }

    /** Starts the store's purchase flow for the product of a tapped row. */
    fun makePurchase(activity: Activity, skuItem: SkuItem) {
        repository.launchBillingFlow(activity, SkuDetails(skuItem.originalJson))
    }

    override fun onCleared() {
        repository.goldSkus.removeObserver(goldFeed)
        repository.platinumSkus.removeObserver(platinumFeed)
    }
}

package com.quameren.wrapper.upgrade

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.billing.model.SkuItem
import app.sku.adapter.SkuAdapter
import com.quameren.wrapper.billing.BillingViewModel

/** The product rows of an upgrade fragment: a tapped row starts the store's purchase flow for it. */
class ProductAdapter(private val fragment: Fragment, view: View) : SkuAdapter() {
    override fun onSkuSelected(skuItem: SkuItem) {
        val activity = fragment.requireActivity()
        ViewModelProvider(activity)[BillingViewModel::class.java].makePurchase(activity, skuItem)
    }
}

package com.quameren.wrapper.upgrade

import androidx.lifecycle.Observer
import app.billing.model.SkuItem

/** Hands each new product list to the adapter. */
class ProductObserver(private val adapter: ProductAdapter) : Observer<List<SkuItem>> {
    override fun onChanged(items: List<SkuItem>) {
        adapter.setItems(items)
    }
}

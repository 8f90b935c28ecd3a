package app.wrapper.core.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quameren.wrapper.billing.BillingViewModel

/** Makes the upgrade screen's view model for the member who opened it. */
class BillingViewModelFactory(
    private val application: Application,
    private val memberId: Int,
    private val memberLang: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BillingViewModel(application, memberId, memberLang) as T
}

/*
 * Shows the Platinum upgrade screen: a pitch line formatted with the app name and a vertical list
 * of Platinum products. onViewCreated attaches a ProductAdapter to the list, then observes
 * platinumProducts on the BillingViewModel shared by the host activity through a ProductObserver
 * that fills that adapter.
 */
package com.quameren.wrapper.upgrade

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quameren.wrapper.billing.BillingViewModel
import com.quameren.wrapper.thaicupid.R

class PlatinumUpgradeFragment : Fragment() {

    var viewModel: BillingViewModel? = null
    val logTag = "CM-Plat-UgradeFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
    : View {
        return inflater.inflate(R.layout.platinumupgrade_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arrowPitch = view.findViewById<TextView>(R.id.upgradeArrowPitchText)!!
        arrowPitch.text = getString(R.string.upgradeArrowPitchTextPlatinum, getString(R.string.app_name))

        // The int overload of setFocusable needs API 26, so below Android O the list keeps its
        // default focus behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val productList = view.findViewById<RecyclerView>(R.id.platinum_productlist)!!
            productList.focusable = View.NOT_FOCUSABLE
        }

        val adapter = ProductAdapter(this, view)
        val productList = view.findViewById<RecyclerView>(R.id.platinum_productlist)!!
        productList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        productList.adapter = adapter

        // The activity scope means this fragment shares its BillingViewModel with the activity's
        // other fragments; calling it while detached throws.
        viewModel = ViewModelProvider(activity ?: throw Exception("Invalid Activity"))[BillingViewModel::class.java]
        // With the fragment as lifecycle owner, updates are delivered only while it is started and
        // stop once it is destroyed.
        viewModel?.platinumProducts?.observe(this, ProductObserver(adapter))
    }
}

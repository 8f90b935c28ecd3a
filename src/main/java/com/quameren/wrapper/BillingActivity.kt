/*
 * Runs the in-app upgrade screen. It reads a member id and a language from the launching intent
 * and builds a BillingViewModel from them. The activity then reacts to two of the model's live
 * values. Status messages choose which of three layouts (loading, billing options, message) is
 * visible. Payment states launch Main with a return-URL extra that depends on the outcome and the
 * build mode. Two custom tabs drive a ViewPager, selection and swipes stay in step, and each
 * selection recolours both tabs.
 */
package com.quameren.wrapper

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.wrapper.core.ui.adapter.BillingPagerAdapter
import com.quameren.wrapper.billing.BillingViewModel
import app.wrapper.core.viewmodel.BillingViewModelFactory
import com.quameren.wrapper.thaicupid.BuildConfig
import com.quameren.wrapper.thaicupid.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.TabLayoutOnPageChangeListener
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class BillingActivity : AppCompatActivity() {
    companion object {
        const val defaultValue = 0
    }

    /**
     * These three layouts are shown one at a time by the statusMessage observer, which always sets
     * one to VISIBLE and the other two to GONE.
     */
    private lateinit var billingLayout : ConstraintLayout
    private lateinit var loadingLayout : ConstraintLayout
    private lateinit var messageLayout : ConstraintLayout

    /**
     * Read once when the activity is constructed. It supplies the fallback and debug URLs and the
     * debugInAppBilling switch used by the paymentState observer.
     */
    private val appProperties = MainApplication.appProperties
    /**
     * Null until getCachedView first runs. That method creates the map and fills it one id at a
     * time.
     */
    private var viewCache : HashMap<Int, View>? = null

    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: TextView
    private lateinit var pagerAdapter: BillingPagerAdapter
    private lateinit var billingViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)

        Firebase.analytics

        this.loadingLayout = findViewById(R.id.activity_billing_loadinglayout)
        this.billingLayout = findViewById(R.id.activity_billing_billinglayout)
        this.messageLayout = findViewById(R.id.activity_billing_messagelayout)

        // These defaults stay in place when the intent has no extras or lacks a key, so the view
        // model can receive 0 and an empty language.
        var memberId: Int = 0
        var memberLang: String = ""

        intent.extras?.let { bundle ->
            if (bundle.containsKey("com.quameren.memberId")) {
                memberId = bundle.getInt("com.quameren.memberId", 0)
            }
            if (bundle.containsKey("com.quameren.memberLang")) {
                memberLang = bundle.getString("com.quameren.memberLang", "")
            }
        }

        // The provider hands back the same view model when the activity is recreated, so memberId
        // and memberLang only count when it is first created.
        billingViewModel = ViewModelProvider(this, BillingViewModelFactory(this.application, memberId, memberLang)).get(
            BillingViewModel::class.java)

        // A statusType other than 1, 2 or 3, or a null message, leaves the current visibility
        // untouched.
        billingViewModel.statusMessage.observe(this, Observer { statusMessage ->
            statusMessage?.let { sm ->
                when (sm.statusType) {
                    // Loading in progress
                    1 -> {
                        (this.getCachedView(R.id.activity_billing_txt_loading) as TextView).text = sm.message
                        this.loadingLayout.visibility = View.VISIBLE
                        this.billingLayout.visibility = View.GONE
                        this.messageLayout.visibility = View.GONE
                    }
                    // Billing options ready
                    2 -> {
                        this.billingLayout.visibility = View.VISIBLE
                        this.loadingLayout.visibility = View.GONE
                        this.messageLayout.visibility = View.GONE
                    }
                    // Generic message
                    3 -> {
                        (this.getCachedView(R.id.activity_billing_txt_genericmessage) as TextView).text = sm.message
                        this.messageLayout.visibility = View.VISIBLE
                        this.loadingLayout.visibility = View.GONE
                        this.billingLayout.visibility = View.GONE
                    }
                }
            }
        })

        // Each handled outcome starts Main with the URL under the same
        // "com.quameren.paymentreturnurl" key. An actionTaken outside 1 to 4 does nothing.
        billingViewModel.paymentState.observe(this, Observer { paymentState ->
            paymentState?.let { ps ->
                when (ps.actionTaken) {
                    // Error outcomes go to the error fallback page
                    1, 2 -> {
                        val launchMainIntent = Intent(this, Main::class.java)
                        // The pending order query string is appended to the configured fallback
                        // path.
                        val fallbackUrl = this.appProperties.getProperty("iabErrorUrlFallback") + ps.pendingOrderIdQS
                        // In a debug build with debugInAppBilling set to "1", the path is sent as
                        // is. Otherwise it is prefixed with the member language: with memberLang
                        // "en" and fallbackUrl "/x?o=5", the extra becomes "/en/x?o=5".
                        if (BuildConfig.BUILD_TYPE == "debug" && this.appProperties.getProperty("debugInAppBilling") == "1") {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", fallbackUrl)
                        }
                        else {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", "/" + ps.memberLang + fallbackUrl)
                        }
                        startActivity(launchMainIntent)
                    }
                    // Payment succeeded
                    3 -> {
                        val launchMainIntent = Intent(this, Main::class.java)
                        // The debug switch replaces the view model's paymentExtra with a fixed
                        // success URL from the properties.
                        if (BuildConfig.BUILD_TYPE == "debug" && this.appProperties.getProperty("debugInAppBilling") == "1") {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", this.appProperties.getProperty("iabNextUrlSuccess"))
                        }
                        else {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", ps.paymentExtra)
                        }
                        startActivity(launchMainIntent)
                    }
                    // Payment failed
                    4 -> {
                        val launchMainIntent = Intent(this, Main::class.java)
                        // This mirrors the success branch, but the debug path uses the fail URL
                        // instead.
                        if (BuildConfig.BUILD_TYPE == "debug" && this.appProperties.getProperty("debugInAppBilling") == "1") {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", this.appProperties.getProperty("iabNextUrlFail"))
                        }
                        else {
                            launchMainIntent.putExtra("com.quameren.paymentreturnurl", ps.paymentExtra)
                        }
                        startActivity(launchMainIntent)
                    }
                }
            }
        })

        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        // This must run before supportActionBar is read below, because that property is null until
        // a toolbar is installed.
        setSupportActionBar(toolbar)
        toolbarTitle.setText(R.string.genericUpgradeAction)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        // The up arrow closes this screen instead of navigating to a parent.
        toolbar.setNavigationOnClickListener { finish() }

        tabLayout = findViewById(R.id.tab_layout)

        // Create 2 tabs
        val tab0 = layoutInflater.inflate(R.layout.tab_custom_view, null)
        val tab0TextView = tab0.findViewById<TextView>(R.id.textView)
        tab0TextView.setText(R.string.tab_platinumUpgradeLabel)
        // The first tab starts bold because it is the one drawn as active at the end of onCreate.
        tab0TextView.setTypeface(null, Typeface.BOLD)

        val tab1 = layoutInflater.inflate(R.layout.tab_custom_view, null)
        val tab1TextView = tab1.findViewById<TextView>(R.id.textView)
        tab1TextView.setText(R.string.tab_goldUpgradeLabel)

        // The first tab added becomes the selected tab. This happens before the listener below is
        // attached, so onTabSelected never runs for it; that is why its look is applied by hand at
        // the end.
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab0))
        tabLayout.addTab(tabLayout.newTab().setCustomView(tab1))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        val viewPager = findViewById<ViewPager>(R.id.pager)
        // The adapter takes the tab count, so it has to be created after both tabs are added; here
        // it gets 2.
        this.pagerAdapter = BillingPagerAdapter(supportFragmentManager, tabLayout.tabCount)

        viewPager.adapter = pagerAdapter
        // Swipes move the tab selection, and the listener below moves the pager on taps, so both
        // stay in sync.
        viewPager.addOnPageChangeListener(TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The TabLayout's first child is treated as the strip that holds one view per tab.
                // Positions 0 and 1 index into it.
                val tabStrip = tabLayout.getChildAt(0) as ViewGroup
                viewPager.setCurrentItem(tab.position)
                // Each branch restyles both tabs. It sets the strip entry, the custom view, the
                // text background and the weight, so no colour from the previous selection
                // remains. Positions other than 0 and 1 change only the pager page.
                when (tab.position) {
                    0 -> {
                        styleTab(tabStrip, 0, R.color.highlight_platinum)
                        styleTab(tabStrip,1,R.color.white)
                        tab0.setBackgroundColor(applicationContext.getColor(R.color.highlight_platinum))
                        tab1.setBackgroundColor(applicationContext.getColor(R.color.white))

                        tab0TextView.setBackgroundColor(applicationContext.getColor(R.color.highlight_platinum))
                        tab1TextView.setBackgroundColor(applicationContext.getColor(R.color.white))

                        tab0TextView.setTypeface(null, Typeface.BOLD)
                        tab1TextView.setTypeface(null, Typeface.NORMAL)

                        // The indicator uses the bg_ colour of the chosen tier, not the highlight_
                        // colour used for its background.
                        tabLayout.setSelectedTabIndicatorColor(applicationContext.getColor(R.color.bg_platinum))
                    }
                    1 -> {
                        styleTab(tabStrip,0,R.color.white)
                        styleTab(tabStrip, 1, R.color.highlight_gold)
                        tab0.setBackgroundColor(applicationContext.getColor(R.color.white))
                        tab1.setBackgroundColor(applicationContext.getColor(R.color.highlight_gold))

                        tab0TextView.setBackgroundColor(applicationContext.getColor(R.color.white))
                        tab1TextView.setBackgroundColor(applicationContext.getColor(R.color.highlight_gold))

                        tab0TextView.setTypeface(null, Typeface.NORMAL)
                        tab1TextView.setTypeface(null, Typeface.BOLD)

                        tabLayout.setSelectedTabIndicatorColor(applicationContext.getColor(R.color.bg_gold))
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // Draw tab0 active
        tab0.setBackgroundColor(applicationContext.getColor(R.color.highlight_platinum))
        // This reproduces the position 0 styling for the strip entry and custom view, which the
        // listener skipped for the initial selection.
        styleTab((tabLayout.getChildAt(0) as ViewGroup), 0, R.color.highlight_platinum)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Setting a background drawable can replace the view's padding, so the padding is read first
     * and written back after. A colour resource id is loaded here as a drawable. A missing child
     * at that index is skipped.
     */
    private fun styleTab(tabStrip: ViewGroup, child: Int, colour: Int) {
        // Replace the tab's background while keeping its original padding
        tabStrip.getChildAt(child)?.let {
            val paddingStart = it.paddingStart
            val paddingTop = it.paddingTop
            val paddingEnd = it.paddingEnd
            val paddingBottom = it.paddingBottom

            ViewCompat.setBackground(it, AppCompatResources.getDrawable(it.context, colour))
            ViewCompat.setPaddingRelative(it, paddingStart, paddingTop, paddingEnd, paddingBottom)
        }
    }

    /**
     * This returns the view for an id, searching the layout only when the cache has no entry. The
     * first call creates the map, so nothing can be found in it on that call. A null lookup result
     * is stored but reads back as null, so that id is searched again every time. Callers cast the
     * result to TextView, so the ids they pass must exist in the layout as TextViews.
     */
    private fun getCachedView(id : Int ) : View?
    {
        var cachedView : View? = null
        viewCache?.let { vc ->
            cachedView = vc.get(id)
        } ?: kotlin.run {
            viewCache = HashMap()
        }

        cachedView?.let { cv ->
            return cv
        } ?: kotlin.run {
            val foundView = findViewById<View>(id)
            // The map is non-null here because the branch above either read from it or created it.
            viewCache!![id] = foundView
            return foundView
        }
    }
}

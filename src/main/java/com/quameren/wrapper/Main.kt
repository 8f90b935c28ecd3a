/*
 * Hosts one web view and switches among splash, web, error, offline and loading layouts as the web
 * view client reports load events through the WebEventHandler callbacks. onCreate binds the views,
 * registers a connectivity receiver and checks Google Play services. Only when that check passes
 * does it attach the web clients and JavaScript bridges and choose the first page from the launch
 * intent's extras. onNewIntent uses the same extra-based routing and falls back to the home page.
 * Back presses walk the web view history, and the receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.quameren.wrapper

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import app.network.ConnectivityReceiver
import app.firebase.analytics.FirebaseTracker
import app.main.core.status.StatusFlags
import app.wrapper.core.util.UrlBuilder
import app.webbridge.WebAppBridge
import app.webview.CMWebViewClient
import app.webview.FileChooserChromeClient
import app.webview.WebEventHandler
import com.quameren.wrapper.thaicupid.BuildConfig
import com.quameren.wrapper.thaicupid.R
import com.quameren.wrapper.webview.CMWebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.urbanairship.Logger
import com.urbanairship.google.GooglePlayServicesUtilWrapper
import com.urbanairship.google.PlayServicesErrorActivity
import com.urbanairship.google.PlayServicesUtils
import java.util.Locale
import java.util.Properties

/**
 * Passed as `this` both to ConnectivityReceiver and to mWebView.setEventHandler, so both network
 * changes and page-load events come back into the layout-switching methods below.
 */
class Main : Activity(), WebEventHandler, ConnectivityReceiver.WebEventListener {

    companion object {
        val DEFAULT_VALUE = 0

        // Shows the splash layout, then reloads the page or loads the home page if nothing finished loading yet
        public fun refreshWebView(mainActivity : Main){
            mainActivity.setLayoutVisibilities(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE)

            // Before the first load finishes there may be no page to reload, so the home page is
            // loaded from scratch; after it, reload repeats whatever page failed.
            if(mainActivity.mWebView.getFirstLoadFinished()){
                mainActivity.mWebView.reload()
            }
            else{
                mainActivity.mWebView.loadHomePage()
            }
        }
    }

    /**
     * Assigned only in onCreate and shown or hidden only through setLayoutVisibilities; reading
     * one before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var mSplashLayout: ConstraintLayout
    lateinit var mErrorLayout: ConstraintLayout
    lateinit var mOfflineLayout: ConstraintLayout
    lateinit var mLoadingLayout: ConstraintLayout

    lateinit var mOfflineButton: Button
    lateinit var mErrorButton: Button

    /**
     * onBackPressed uses it to build the language segment of the home URL from the default Locale
     * and globalProps.
     */
    val urlBuilder: UrlBuilder = UrlBuilder()
    lateinit var mWebView: CMWebView
    lateinit var ccr: ConnectivityReceiver
    /**
     * Read once when the activity is constructed; the keys used here are appServer, homeUrl and
     * debugInAppBilling.
     */
    val globalProps: Properties = MainApplication.appProperties

    override fun onLoadStateChecked() {
        val pendingLoads: String = (StatusFlags.pendingLoads > StatusFlags.maxLoads).toString()

        val loadErrors: String = (StatusFlags.errorCount > StatusFlags.maxErrors).toString()

    }

    override fun onLoadStateRechecked() {
        val pendingLoads: String = (StatusFlags.pendingLoads  > StatusFlags.maxLoads).toString()

        val loadErrors: String = (StatusFlags.errorCount > StatusFlags.maxErrors).toString()

    }

    /**
     * Each layout callback passes exactly one VISIBLE value, so only one of the five views shows
     * at a time.
     */
    override fun showWebLayout(uri: Uri) {
        setLayoutVisibilities(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)
    }

    override fun showOfflinePage(uri: Uri) {
        setLayoutVisibilities(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE)
    }

    override fun onWebPageShown(uri: Uri, initialLoadCompleted: Boolean) {
        this.setLayoutVisibilities(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)
    }

    override fun trackPageView(uri: Uri) {
        Firebase.analytics.logEvent("screen_view", Bundle().apply { putString("screen_name", uri.path ?: uri.toString()) })
    }

    override fun showErrorPage(uri: Uri) {
        setLayoutVisibilities(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE)
    }

    /**
     * Argument order is splash, web view, error, offline, loading; for example (GONE, GONE, GONE,
     * GONE, VISIBLE) shows only the loading layout.
     */
    fun setLayoutVisibilities(
            splashVis: Int,
            spaVis: Int,
            errorVis: Int,
            offlineVis: Int,
            loadingVis: Int
    ) {
        mSplashLayout.visibility = splashVis
        mWebView.visibility = spaVis
        mErrorLayout.visibility = errorVis
        mOfflineLayout.visibility = offlineVis
        mLoadingLayout.visibility = loadingVis
    }

    private fun loadAppServerPath(path: String?) {
        val appServer: String? = globalProps.getProperty("appServer")
        // The path is appended to the host without a separator, so it is expected to start with
        // "/".
        val url = "https://${appServer}${path}"
        if (Uri.parse(url).authority == appServer) {
            mWebView.loadUrl(url)
        } else {
            mWebView.loadHomePage()
        }
    }

    fun showErrorDialog(errorMessage: String) {
        // Skips the dialog when the activity is already finishing, since a dialog window cannot be
        // attached to an activity that is going away. Pressing OK finishes the activity.
        if (!isFinishing) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.genericErrorTitle))
            builder.setMessage(errorMessage)
            val listener = DialogInterface.OnClickListener { dialog, which -> finish() }
            builder.setNegativeButton(getString(R.string.genericOKAction), listener)
            builder.create().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        // File chooser result for the web view
        if (requestCode == 8500) {

            // The pending callback and the camera path are held on mWebView; this method consumes
            // them and then clears them.
            val filePathCallback = mWebView.getFilePathCallback()
            val imagePath : String? = mWebView.getCameraImagePath()

            // With no pending callback the result is dropped.
            if(filePathCallback != null){
                var results: Array<Uri>? = null

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if ((intent == null || intent.getData() == null || !intent.getData().getScheme().contentEquals("content")) && imagePath != null) {
                        results = arrayOf(Uri.parse(imagePath))
                    }
                    else{
                        // The intent or its data may be null here when no camera photo was made
                        val dataString: String? = intent?.getDataString()
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    }
                }

                // Called even with null on cancel or failure, because the web view's file input
                // stays blocked until the callback receives a value.
                filePathCallback.onReceiveValue(results)
                // Clearing both fields keeps a later result from being delivered to a spent
                // callback or reusing an old photo path.
                mWebView.setFilePathCallback(null)
                mWebView.setCameraImagePath(null)
            }
        }
    }

    override fun onBackPressed() {

        // Leading "/" plus the locale segment, placed between appServer and homeUrl below.
        val langPrefixUpperCaseHalfCleaned : String = "/${urlBuilder.build(Locale.getDefault(), globalProps)}"
        val mode :  String = BuildConfig.BUILD_TYPE

        // Debug builds only: logs every back/forward history entry under the SearchServer tag.
        if(mode == "debug"){
            var clh = mWebView.copyBackForwardList()
            val clhSize = mWebView.copyBackForwardList().size

            Log.d("SearchServer", "clhSize:${clhSize}")
            for (i in 0..clhSize-1) {
                val item = clh.getItemAtIndex(i)
                Log.d("SearchServer", "item.url:${item.url}")
                Log.d("SearchServer", "item.originalUrl:${item.originalUrl}")
                Log.d("SearchServer", "item.title:${item.title}")
            }
        }

        // Goes back only while the current URL does not contain homeUrl, so on the home page back
        // falls through to the later branches.
        if(mWebView.canGoBack() && !mWebView.url!!.contains(globalProps.getProperty("homeUrl"))){
            mWebView.goBack()
        }
        else if(!mWebView.canGoBack() && mWebView.copyBackForwardList().size == 1){
            mWebView.loadUrl("https://" + globalProps.getProperty("appServer") + langPrefixUpperCaseHalfCleaned + globalProps.getProperty("homeUrl"))
        }
        else{
            super.onBackPressed()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Firebase.analytics

        // The `!!` makes a layout missing any of these ids fail here rather than at first use.
        mWebView = findViewById(R.id.activity_main_webview)!!
        mSplashLayout = findViewById(R.id.activity_main_splashlayout)!!
        mOfflineLayout = findViewById(R.id.activity_main_offlinelayout)!!
        mErrorLayout = findViewById(R.id.activity_main_errorlayout)!!
        mLoadingLayout = findViewById(R.id.activity_main_loadinglayout)!!

        mErrorButton = findViewById(R.id.activity_main_btn_error)!!
        mOfflineButton = findViewById(R.id.activity_main_btn_offline)!!

        val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected: Boolean = ConnectivityReceiver.isConnected(connectivityManager)
        // The receiver starts from the connection state at creation and reports changes through
        // the WebEventListener methods implemented here.
        ccr = ConnectivityReceiver(connected, this)

        // Paired with unregisterReceiver in onDestroy, and always registered before any finish()
        // below.
        registerReceiver(ccr, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // Both retry buttons share refreshWebView, which shows the splash layout and then reloads.
        mErrorButton.setOnClickListener { refreshWebView(this) }
        mOfflineButton.setOnClickListener { refreshWebView(this) }

        mWebView.setEventHandler(this)

        val googlePlay = GoogleApiAvailability.getInstance()
        val googlePlayAvailable = googlePlay.isGooglePlayServicesAvailable(this)

        var playServicesAvailable : Boolean = true;
        // Any result except SUCCESS clears the flag. Resolvable errors show the Play dialog with
        // request code 9000; others finish the activity. In both cases no client, bridge or page
        // is set up.
        if (googlePlayAvailable != ConnectionResult.SUCCESS) {
            if (googlePlay.isUserResolvableError(googlePlayAvailable)) {
                googlePlay.getErrorDialog(this, googlePlayAvailable, 9000).show()
                playServicesAvailable = false
            } else {
                playServicesAvailable = false
                finish()
            }
        }

        if(playServicesAvailable){

            mWebView.webViewClient = CMWebViewClient(this, mWebView)
            mWebView.webChromeClient = FileChooserChromeClient(this, mWebView)

            // The page's JavaScript sees these objects as window.Android and window.Firebase.
            mWebView.addJavascriptInterface(WebAppBridge(this), "Android");
            mWebView.addJavascriptInterface(FirebaseTracker(this),"Firebase")

            //process any intent data
            val intent : Intent = getIntent();
            val extras : Bundle? = intent.extras
            // The url extra wins when both extras are present.
            if(extras != null && extras.containsKey("com.quameren.url")){
                loadAppServerPath(extras.getString("com.quameren.url"))
            }
            else if(extras != null && extras.containsKey("com.quameren.paymentreturnurl")){

                setLayoutVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE)

                val mode :  String = BuildConfig.BUILD_TYPE

                // In debug builds with debugInAppBilling set to "1", the extra is loaded as a full
                // URL; otherwise it is treated as a path on appServer.
                if(mode == "debug" && globalProps.getProperty("debugInAppBilling") == "1")
                    mWebView.loadUrl(extras.getString("com.quameren.paymentreturnurl"))
                else
                    loadAppServerPath(extras.getString("com.quameren.paymentreturnurl"))
            }
            else{
                // An empty Intent has no extras, so onNewIntent takes its final branch and loads
                // the home page.
                this.onNewIntent(Intent())
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(ccr)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val extras = intent.getExtras()

        val mode :  String = BuildConfig.BUILD_TYPE

        if(extras != null && mode == "debug"){
            val keySet = extras.keySet();
            for (key in keySet) {
                val `val` = "[" + key + "=" + extras.get(key) + "]";
            }
        }

        // Same routing as onCreate, except that the fallback loads the home page directly.
        if(extras != null && extras.containsKey("com.quameren.url")){
            loadAppServerPath(extras.getString("com.quameren.url"))
        }
        else if(extras != null && extras.containsKey("com.quameren.paymentreturnurl")){
            setLayoutVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE)

            val mode :  String = BuildConfig.BUILD_TYPE
            if(mode == "debug" && globalProps.getProperty("debugInAppBilling") == "1")
                mWebView.loadUrl(extras.getString("com.quameren.paymentreturnurl"))
            else
                loadAppServerPath(extras.getString("com.quameren.paymentreturnurl"))
        }
        else{
            mWebView.loadHomePage()
        }

    }

    /**
     * These lifecycle overrides only forward to the superclass.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, separately from onCreate's check, and only when the Play Store and
        // the Play services dependency are both present.
        if (PlayServicesUtils.isGooglePlayStoreAvailable(this) && PlayServicesUtils.isGooglePlayServicesDependencyAvailable()) {
            val status: Int
            try {
                status = GooglePlayServicesUtilWrapper.isGooglePlayServicesAvailable(this)
            } catch (e: IllegalStateException) {
                Logger.error(e, "Google Play services developer error.")
                return
            }

            if (status == ConnectionResult.SUCCESS) {
                return
            }

            val gpa = GoogleApiAvailability.getInstance()
            // Resolvable errors open PlayServicesErrorActivity; a missing activity registration is
            // logged instead of crashing.
            if (gpa.isUserResolvableError(status)) {
                Logger.info("Launching Play Services Activity to resolve error.")
                try {
                    val intent = Intent(this, PlayServicesErrorActivity::class.java)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.error(e)
                }

            } else {
                Logger.error("Error %s is not user recoverable.", status)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }
}

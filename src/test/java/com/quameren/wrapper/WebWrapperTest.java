/*
 * Drives the Main activity under Robolectric to check the wrapper's behaviour end to end. Each
 * test launches Main through TestSupport, then plays the WebView engine by calling the installed
 * CMWebViewClient or FileChooserChromeClient directly. It reads the outcome from shadows, started
 * intents, the newest alert dialog and the log lines kept under tags such as RaygunClient,
 * FirebaseAnalytics and UAirship. Tests that change process-wide state, such as the default locale
 * or ShadowPlayServices.status, restore it in a finally block so that later tests launch under the
 * defaults.
 */
package com.quameren.wrapper;

import static com.quameren.wrapper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;

import app.webbridge.WebAppBridge;
import app.webview.CMWebViewClient;
import app.webview.FileChooserChromeClient;
import com.google.android.gms.common.ConnectionResult;
import com.quameren.wrapper.thaicupid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** The web wrapper (jobs 2-9): launch, deep links, links, load errors, SSL, photo upload, back, login/logout. */
@RunWith(RobolectricTestRunner.class)
public class WebWrapperTest {
    /**
     * The home URL the app is expected to load. Tests build page URLs by appending paths to it, so
     * it has to end with a slash.
     */
    private static final String HOME = "https://localhost/";

    @Test
    public void launchLoadsHomeForLanguageThenShowsWebAndTracksPages() {
        // The default locale is process-wide, so it is saved here and restored in the finally
        // block before any assertion runs. A failing launch therefore cannot leave a Thai or
        // German locale behind for other tests.
        Locale before = Locale.getDefault();
        Main main;
        try {
            Locale.setDefault(new Locale("th", "TH"));
            assertEquals(HOME + "th", web(launchMain(null).get()).getLastLoadedUrl());
            Locale.setDefault(Locale.GERMANY); // not served: English, the bare host
            assertEquals(HOME, web(launchMain(null).get()).getLastLoadedUrl());
            Locale.setDefault(Locale.US);
            // Only this US-English launch is kept for the splash and tracking checks below.
            main = launchMain(null).get();
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(HOME, web(main).getLastLoadedUrl());
        // The splash stays up until the first page finishes; the finished home page swaps it for
        // the web view.
        assertEquals(View.VISIBLE, main.mSplashLayout.getVisibility());
        finishPage(main, HOME);
        assertEquals(View.GONE, main.mSplashLayout.getVisibility());
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
        // Of all the finished pages, only the app's /inbox may produce a screen_view, with its
        // path as the screen name. The home page and the data: URL produce none, so the filtered
        // list holds exactly one entry.
        finishPage(main, HOME + "inbox");
        finishPage(main, "data:text/html,x");
        assertEquals(List.of("logEvent: screen_view {screen_name=/inbox}"), logs("FirebaseAnalytics").stream()
                .filter(m -> m.startsWith("logEvent: screen_view")).collect(Collectors.toList()));
    }

    @Test
    public void withoutPlayServicesShowsTheirDialogOnly() {
        // The status is a static field, so it is reset in finally. With an update required, Main
        // shows the Play Services dialog and installs no WebViewClient.
        ShadowPlayServices.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        try {
            Main main = launchMain(null).get();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNull(web(main).getWebViewClient());
        } finally {
            ShadowPlayServices.status = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void urlExtraLoadsAppServerPathElseHome() {
        ActivityController<Main> c = launchMain(new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("com.quameren.url", "/messages/4"));
        Main main = c.get();
        assertEquals(HOME + "messages/4", web(main).getLastLoadedUrl());
        main.mErrorButton.performClick(); // retry before any finished page: home
        assertEquals(HOME, web(main).getLastLoadedUrl());
        // A new intent delivered to the running activity is handled as at launch and loads the
        // given path.
        c.newIntent(new Intent().putExtra("com.quameren.url", "/inbox"));
        assertEquals(HOME + "inbox", web(main).getLastLoadedUrl());
        // A value that does not start with a slash is not used as a path, and home loads instead.
        c.newIntent(new Intent().putExtra("com.quameren.url", "@evil.example/x"));
        assertEquals(HOME, web(main).getLastLoadedUrl());
    }

    @Test
    public void linksOpenAppsStayInsideOrGoOutside() {
        Main main = launchMain(null).get();
        // Each pair is a link and the intent action it must be handed to. Concatenating action and
        // data lets one assertEquals cover both.
        String[][] apps = {{"mailto:a@b.example", Intent.ACTION_SENDTO}, {"tel:123", Intent.ACTION_DIAL},
                {"market://details?id=x", Intent.ACTION_VIEW}, {"https://example.org/a", Intent.ACTION_VIEW}};
        for (String[] app : apps) {
            assertTrue(open(main, app[0]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(app[1] + app[0], started.getAction() + started.getDataString());
        }
        // The app host, the loopback address, Facebook mobile and PayPal stay in the web view: the
        // client returns false and starts no activity.
        for (String inside : new String[] {HOME + "p", "https://127.0.0.1/p", "https://m.facebook.com/x", "https://www.paypal.com/x"}) {
            assertFalse(open(main, inside));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // An unknown scheme is still consumed (true), is reported as a crash-report send and is
        // answered with the missing-app dialog.
        assertTrue(open(main, "weird:thing"));
        assertTrue(last(logs("RaygunClient")).startsWith("send: The user clicked on something weird"));
        assertEquals(main.getString(R.string.urloverride_missing_error_message), dialogMessage());
        // With checkActivities on, Robolectric throws when an intent resolves to no activity, so
        // tel: now ends in the no-client dialog instead.
        shadowOf(main.getApplication()).checkActivities(true); // no app for the intent
        assertTrue(open(main, "tel:123"));
        assertEquals(main.getString(R.string.urloverride_noemailclient_error_message), dialogMessage());
    }

    @Test
    public void loadErrorsShowOfflineOrErrorScreenAndReport() {
        Main main = launchMain(null).get();
        finishPage(main, HOME);
        // The report count before any error. A subresource failure on a CDN host adds no report
        // while full logging is off.
        int reports = logs("RaygunClient").size();
        loadError(main, -2, "lookup", "https://cdn.example.org/a.js");
        assertEquals(reports, logs("RaygunClient").size());
        MainApplication.appProperties.setProperty("wvcFullLogging", "1"); // the next app start reloads the settings
        loadError(main, -2, "lookup", "https://cdn.example.org/a.js");
        // With wvcFullLogging set, the same CDN failure is sent, marked errorShown=false because a
        // subresource failure shows no error screen.
        assertTrue(last(logs("RaygunClient")).matches("send: lookup .*errorShown=false.*"));

        // A failing app page while online shows the error layout and is reported with
        // errorShown=true.
        loadError(main, -6, "refused", HOME + "inbox");
        assertEquals(View.VISIBLE, main.mErrorLayout.getVisibility());
        assertTrue(last(logs("RaygunClient")).matches("send: refused .*errorShown=true.*"));
        // Retry brings the splash back and reloads, which the shadow counts as reload invocations.
        main.mErrorButton.performClick();
        assertEquals(View.VISIBLE, main.mSplashLayout.getVisibility());
        assertEquals(1, web(main).getReloadInvocations());
        client(main).onPageStarted(main.mWebView, HOME + "inbox", null); // the retry succeeds: the web view again
        finishPage(main, HOME + "inbox");
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());

        // To go offline, the test clears the active network, broadcasts CONNECTIVITY_ACTION and
        // idles the main looper, so that the receiver runs before the next error.
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // It is the same -2 code as before, but offline it shows the offline layout instead of the
        // error layout.
        loadError(main, -2, "offline", HOME + "inbox");
        assertEquals(View.VISIBLE, main.mOfflineLayout.getVisibility());
        main.mOfflineButton.performClick();
        assertEquals(2, web(main).getReloadInvocations());
        // A failed retry followed by a finished page must keep the offline layout: finishing a
        // page that failed does not switch back to the web view.
        client(main).onPageStarted(main.mWebView, HOME + "inbox", null); // the retry fails again
        loadError(main, -2, "offline", HOME + "inbox");
        finishPage(main, HOME + "inbox");
        assertEquals(View.VISIBLE, main.mOfflineLayout.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online); // back online: the receiver shows the web layout
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
    }

    @Test
    public void sslErrorShowsDialogByTypeOrWebViewUpdate() {
        Main main = launchMain(null).get();
        CMWebViewClient client = client(main);
        // answers[0] counts proceed and answers[1] counts cancel. Every path below must cancel and
        // never proceed.
        int[] answers = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers[0]++; }
            @Override public void cancel() { answers[1]++; }
        };
        // A certificate with no names or dates is enough, since the error type picks the message.
        SslCertificate cert = new SslCertificate((String) null, (String) null, (Date) null, (Date) null);
        client.onReceivedSslError(main.mWebView, handler, new SslError(SslError.SSL_EXPIRED, cert, HOME));
        assertEquals(main.getString(R.string.ssl_cert_error_message_expired) + " "
                + main.getString(R.string.ssl_cert_error_message_continue), dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE); // OK: the load is cancelled, the app stays
        assertArrayEquals(new int[] {0, 1}, answers);
        assertFalse(main.isFinishing());

        // WebView 53.0.2785.124 with the Play Store installed gets the update dialog instead of
        // the error message. Its positive button opens the WebView's store page.
        PackageInfo webView = new PackageInfo(), store = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "53.0.2785.124"; // CT fault: the update dialog
        ShadowWebView.setCurrentWebViewPackage(webView);
        store.packageName = "com.android.vending";
        shadowOf(main.getPackageManager()).installPackage(store);
        client.onReceivedSslError(main.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, HOME));
        assertEquals(main.getString(R.string.webview_ct_broken_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.webview", shadowOf(main).getNextStartedActivity().getDataString());
        // Asked again, the update dialog shows again. Its neutral button still cancels, bringing
        // the cancel count to 2.
        client.onReceivedSslError(main.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, HOME));
        click(AlertDialog.BUTTON_NEUTRAL); // continue without the update: still cancelled
        assertArrayEquals(new int[] {0, 2}, answers);

        webView.versionName = "55.0.2883.91"; // fixed: the dialog by error type
        client.onReceivedSslError(main.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, HOME));
        assertTrue(dialogMessage().startsWith(main.getString(R.string.ssl_cert_error_message_untrusted)));
        // Negative on the untrusted dialog cancels the load and also finishes the activity, unlike
        // OK on the expired one.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new int[] {0, 3}, answers);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserAnswersPickedCameraPhotoOrNull() throws Exception {
        Main main = launchMain(null).get();
        FileChooserChromeClient chrome = (FileChooserChromeClient) web(main).getWebChromeClient();
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Each answer the page callback gets is appended, so the indexes follow the order of the
        // chooser rounds.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;

        chrome.onShowFileChooser(main.mWebView, page, null); // no gallery or camera app: null, no chooser
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(answers.remove(0));
        // From here on, a gallery app resolves ACTION_PICK, so a chooser wrapping that intent is
        // started for result.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("gallery.app"));

        chrome.onShowFileChooser(main.mWebView, page, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("gallery.app", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        chrome.onShowFileChooser(main.mWebView, page, null); // OK without data and no camera photo: null
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // remove(1) drops this null and leaves [picked], so the camera answer below lands at index
        // 1.
        assertNull(answers.remove(1));

        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("camera.app"));
        chrome.onShowFileChooser(main.mWebView, page, null);
        // The camera file path is fixed when the chooser opens and passed as EXTRA_OUTPUT. An OK
        // without data then answers with that file's Uri.
        Uri photo = Uri.parse(main.mWebView.getCameraImagePath());
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(1));

        chrome.onShowFileChooser(main.mWebView, page, null);
        // Cancelling answers null, stored at index 2.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no external storage: the temp folder
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(),
                main.mWebView.createImageFile().getParentFile().getCanonicalFile());
    }

    @Test
    public void backGoesBackLoadsHomeOrLeaves() {
        Main main = launchMain(null).get();
        ShadowWebView web = web(main);
        web.pushEntryToHistory(HOME + "p1"); // one-page history: the home URL
        main.onBackPressed();
        // With one history entry, back loads HOME + "en/home", a different URL from the bare HOME
        // loaded at launch.
        assertEquals(HOME + "en/home", web.getLastLoadedUrl());
        web.pushEntryToHistory(HOME + "p2"); // not home: back in history
        main.onBackPressed();
        assertEquals(HOME + "p1", main.mWebView.getUrl());
        web.pushEntryToHistory(HOME + "en/home"); // on home: leaves
        main.onBackPressed();
        // Only the second press went back in history; the third finished the activity without
        // another goBack.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginThenLogoutThroughAndroidBridge() {
        Main main = launchMain(null).get();
        WebAppBridge bridge = (WebAppBridge) web(main).getJavascriptInterface("Android");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        bridge.processLogin(0); // id 0: the crash-report user only
        assertNull(prefs.getString("currentMemberId", null));
        assertEquals("setUser: 0", last(logs("RaygunClient")));

        // registerAlias stores the id as a string, marks the user as logged in and names both the
        // push user and the crash-report user.
        bridge.registerAlias(4711);
        assertEquals("4711", prefs.getString("currentMemberId", null));
        assertEquals("loggedin", prefs.getString("loginState", null));
        assertEquals("namedUser: 4711", last(logs("UAirship")));
        assertEquals("setUser: 4711", last(logs("RaygunClient")));
        // Writing the preference directly is enough: the started receiver follows the change and
        // renames the push user.
        prefs.edit().putString("currentMemberId", "4712").apply(); // the receiver login started follows the id
        assertEquals("namedUser: 4712", last(logs("UAirship")));

        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // A posted notification on the MAIL.SENT channel lets the test check that logout clears
        // notifications.
        nm.notify(1, new Notification.Builder(main, "MAIL.SENT").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Finishing the /logout page logs out: the id is reset to "0", the state becomes
        // loggedout, the push user becomes null, the crash-report user becomes empty and every
        // notification is cancelled.
        finishPage(main, HOME + "logout");
        assertEquals("0", prefs.getString("currentMemberId", null));
        assertEquals("loggedout", prefs.getString("loginState", null));
        assertEquals("namedUser: null", last(logs("UAirship")));
        assertEquals("setUser: ", last(logs("RaygunClient")));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(41003377, bridge.getAppVersionCode());
        assertEquals("4.1.0.3377", bridge.getAppVersionName());
    }

    /**
     * Every test reaches the installed client through the shadow, cast to the app's
     * CMWebViewClient.
     */
    private static CMWebViewClient client(Main main) {
        return (CMWebViewClient) web(main).getWebViewClient();
    }

    /**
     * Returns the client's decision: true when the app handled the link itself, false when the web
     * view should load it.
     */
    private static boolean open(Main main, String url) {
        return client(main).shouldOverrideUrlLoading(main.mWebView, url);
    }

    /**
     * Calls the code/description/URL form of onReceivedError, which the load-error tests drive.
     */
    private static void loadError(Main main, int code, String description, String url) {
        client(main).onReceivedError(main.mWebView, code, description, url);
    }

    /**
     * Throws on an empty list, so callers must first have caused at least one log line under the
     * tag.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idles the main looper after the click, so work posted by the button, such as a finish or a
     * started activity, is done before the assertions.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A default resolve entry for packageName, with an activity name built from it so the package
     * manager has an activity to resolve to.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.isDefault = true;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Pick";
        return info;
    }
}

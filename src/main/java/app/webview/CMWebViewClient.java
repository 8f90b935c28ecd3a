/*
 * Steers the app's WebView: it routes tapped links by scheme, runs logout cleanup and first-load
 * or page-shown handling when a page finishes, and turns load and SSL errors into offline, error
 * or dialog screens, reporting problems through RaygunClient with URL and error details. The
 * webView's defaultStatus string ties these together: onPageStarted sets it to "ok",
 * handleLoadError moves it to "offline" or "error", and onPageFinished only tracks or shows a page
 * while it is still "ok". Server host names come from MainApplication.appProperties.
 */
package app.webview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameren.wrapper.Main;
import com.quameren.wrapper.MainApplication;
import com.quameren.wrapper.thaicupid.R;
import com.quameren.wrapper.webview.CMWebView;
import com.raygun.raygun4android.RaygunClient;
import com.raygun.raygun4android.messages.shared.RaygunUserInfo;
import com.urbanairship.UAirship;

import app.notify.AppEnvironment;
import app.network.ConnectivityReceiver;
import app.session.LogoutHelper;
import app.util.webview.WebViewInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CMWebViewClient extends WebViewClient {
  public final Main activity;
  public final CMWebView webView;

  public CMWebViewClient(Context candidate, CMWebView CMWebView) {
    // The context must be the Main activity; any other Context fails this cast with
    // ClassCastException.
    this.activity = (Main) candidate;
    this.webView = CMWebView;
  }

  /**
   * Both overloads funnel into overrideUrl, and its true return keeps the WebView from loading the
   * URL itself.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView wv, String incomingUrl) {
    return overrideUrl(Uri.parse(incomingUrl));
  }

  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
    return overrideUrl(request.getUrl());
  }

  public final boolean overrideUrl(Uri u) {
    String scheme = u.getScheme();
    if (scheme != null && scheme.toLowerCase().equals("mailto")) {
      try {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(u);
        // A missing handler app shows a dialog instead of failing; the outer catch covers any
        // other exception, which is reported as an invalid URL.
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          activity.showErrorDialog(activity.getString(R.string.urloverride_noemailclient_error_message));
        }
      } catch (Exception e) {
        // Invalid mailto URL
        reportUrlError("Invalid mailto URL in shouldOverrideUrlLoading", u);
      }
      return true;
    } else if (scheme != null && scheme.toLowerCase().equals("tel")) {
      try {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(u);
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          activity.showErrorDialog(activity.getString(R.string.urloverride_noemailclient_error_message));
        }
      } catch (Exception e) {
        // Invalid tel URL
        reportUrlError("Invalid tel URL in shouldOverrideUrlLoading", u);
      }
      return true;
    } else if (scheme != null && scheme.toLowerCase().equals("market")) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(u);
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          activity.showErrorDialog(activity.getString(R.string.urloverride_noemailclient_error_message));
        }
      } catch (Exception e) {
        // Invalid market URL
        reportUrlError("Invalid market URL in shouldOverrideUrlLoading", u);
      }
      return true;
    } else if (scheme != null
        && (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https"))) {
      try {
        Properties appProps = MainApplication.appProperties;
        String urlStr = u.toString();
        String incomingHost = u.getHost();
        // A host-less http URL is thrown into the outer catch so it is reported like any malformed
        // one.
        if (incomingHost == null) {
          throw new Exception();
        }
        // alternativeAppServer falls back to appServer when unset; the two third-party checks use
        // contains, so subdomains such as m.facebook.com also stay in the WebView.
        if (incomingHost.equals(appProps.getProperty("appServer"))
            || incomingHost.equals(appProps.getProperty("alternativeAppServer",
            appProps.getProperty("appServer")))
            || incomingHost.contains("facebook.com") || incomingHost.contains("paypal.com")) {
          // Our own domain or a known login/payment host; let the WebView handle it
          return false;
        } else {
          // External URL, open it in an external app
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(u);
          try {
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            activity.showErrorDialog(activity.getString(R.string.urloverride_noemailclient_error_message));
          }
        }
      } catch (Exception e) {
        // Invalid http URL
        reportUrlError("Invalid http URL in shouldOverrideUrlLoading", u);
      }
      return true;
    } else {
      // Unknown scheme; log it and show a message
      reportUrlError("The user clicked on something weird in shouldOverrideUrlLoading", u);
      return true;
    }
  }

  /**
   * Sends a report carrying the tapped URL plus the WebView's current and original URLs, then
   * shows the missing-URL dialog, so every reported case also tells the user.
   */
  public final void reportUrlError(String errorMessage, Uri incomingUrl) {
    Map<String, String> customData = new HashMap<>();
    customData.put("incomingUrl", incomingUrl.toString());
    customData.put("currentUrl", webView.getUrl());
    customData.put("originalUrl", webView.getOriginalUrl());
    customData.put("errorShown", "true");
    sendReport(errorMessage, customData);
    activity.showErrorDialog(activity.getString(R.string.urloverride_missing_error_message));
  }

  /**
   * Wraps the message in a new Exception so RaygunClient sends it with an empty tag list and the
   * given custom data.
   */
  public final void sendReport(String errorMessage, Map<String, String> customData) {
    RaygunClient.send(new Exception(errorMessage), new ArrayList<>(), customData);
  }

  @Override
  public void onPageStarted(WebView wv, String url, Bitmap favicon) {
    // A new load (a retry among them) starts clean, so its finished page is shown again
    webView.defaultStatus = "ok";
  }

  /**
   * First runs logout cleanup when the lowercased loaded URL contains the logoutUrl property;
   * then, only if no error or offline state was set for this load, hands the very first load to
   * webView.onFirstLoadFinished and later ones to page tracking and showWebLayout.
   */
  @Override
  public void onPageFinished(WebView wv, String incomingUrl) {
    Properties appProps = MainApplication.appProperties;
    if (incomingUrl.toLowerCase().contains(appProps.getProperty("logoutUrl"))) {
      AppEnvironment.getInstance();
      LogoutHelper logoutHelper = new LogoutHelper(activity);
      // Logout clears every posted notification, the push named user and the stored member id
      // (reset to "0") before syncing that id and marking the login state, and finally blanks the
      // crash-report user.
      logoutHelper.notificationManager.cancelAll();
      UAirship.shared().namedUser.setId(null);
      SharedPreferences.Editor editor =
          PreferenceManager.getDefaultSharedPreferences(logoutHelper.context).edit();
      editor.putString("currentMemberId", Integer.toString(0));
      editor.apply();
      logoutHelper.syncMemberId();
      logoutHelper.setLoginState("loggedout");
      RaygunClient.setUser(new RaygunUserInfo(""));
    }
    if (webView.defaultStatus.equals("ok")) {
      if (!webView.firstLoadFinished) {
        webView.onFirstLoadFinished(Uri.parse(incomingUrl));
      } else {
        // Track the page and show the web view (a retry put the splash up); not for data: URLs
        if (!Uri.parse(incomingUrl).getScheme().equals("data")) {
          webView.eventHandler.trackPageView(Uri.parse(incomingUrl));
          activity.showWebLayout(Uri.parse(incomingUrl));
        }
      }
    }
  }

  @Override
  public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
    super.onReceivedError(wv, errorCode, description, failingUrl);
    handleLoadError(errorCode, description, failingUrl);
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onReceivedError(WebView wv, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(wv, request, error);
    // The base class passes main-frame errors on to the overload above, which handles them
    if (!request.isForMainFrame()) {
      handleLoadError(error.getErrorCode(), error.getDescription().toString(),
          request.getUrl().toString());
    }
  }

  /**
   * Picks one of three outcomes: without connectivity, the offline page; for an http(s) host
   * matching the app server, the alternative server or their cdn variants, the error page plus a
   * report; otherwise at most a report with no screen when wvcFullLogging is 1.
   */
  public final void handleLoadError(int errorCode, String description, String failingUrl) {
    Properties appProps = MainApplication.appProperties;
    Map<String, String> customData = new HashMap<>();
    customData.put("errorCode", Integer.toString(errorCode));
    customData.put("description", description);
    customData.put("failingURL", failingUrl);
    Uri failedUrl = Uri.parse(failingUrl);
    if (failedUrl == null) {
      // We can't do anything about this if we don't know the URL, so just return
      return;
    }
    String scheme = failedUrl.getScheme();
    String incomingHost = failedUrl.getHost();
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null ConnectivityManager counts as offline. Once defaultStatus is "offline", further
    // errors return here without stopping, redrawing or reporting, so a burst of failing resources
    // shows the offline page only once.
    if (cm == null || !ConnectivityReceiver.isConnected(cm)) {
      if (!webView.defaultStatus.equals("offline")) {
        // Connectivity lost; same treatment for any URL regardless of app domain
        webView.stopLoading();
        webView.defaultStatus = "offline";
        webView.eventHandler.showOfflinePage(failedUrl);
      }
      return;
    }
    // Errors on an http(s) URL of our own servers show the local error page
    if (scheme != null && (scheme.toLowerCase().equals("http") || scheme.toLowerCase()
        .equals("https"))
        && incomingHost != null
        && (incomingHost.toLowerCase().equals(appProps.getProperty("appServer"))
        || incomingHost.toLowerCase().equals(
        appProps.getProperty("alternativeAppServer", appProps.getProperty("appServer")))
        || incomingHost.toLowerCase().equals(appProps.getProperty("appServer").replace("www", "cdn"))
        || incomingHost.toLowerCase().equals(appProps.getProperty("alternativeAppServer",
        appProps.getProperty("appServer")).replace("www", "cdn")))) {
      webView.stopLoading();
      webView.defaultStatus = "error";
      webView.eventHandler.showErrorPage(failedUrl);
      customData.put("errorShown", "true");
      sendReport(description, customData);
    } else if (Integer.parseInt(appProps.getProperty("wvcFullLogging", "0")) == 1) {
      // Go ahead and send the report even though we aren't displaying the error
      customData.put("errorShown", "false");
      // wvcFullLogging defaults to "0", so reports for errors on other hosts go out only when it
      // is configured as 1.
      sendReport(description, customData);
    }
  }

  /**
   * Reports every SSL error, then, unless the activity is finishing, shows a dialog; no button
   * calls handler.proceed, and every button except the update one cancels the request, Cancel also
   * finishing the activity.
   */
  @Override
  public void onReceivedSslError(WebView wv, final SslErrorHandler handler, SslError error) {
    boolean webViewCTProblem = false;
    WebViewInfo.WebViewVersion webViewVersion = WebViewInfo.getWebViewVersion();
    // Labelled block so a failed date parse can break out with webViewCTProblem still false.
    versionCheck:
    if (webViewVersion != null) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      Date versionIssuesStartDate;
      Date versionIssuesEndDate;
      try {
        versionIssuesStartDate = sdf.parse("2016-12-27");
        versionIssuesEndDate = sdf.parse("2017-01-07");
      } catch (ParseException p) {
        break versionCheck;
      }
      Date currentDate = new Date();
      // Versions below affectedFrom or at or above affectedAfterEndUntil are never flagged; from
      // affectedFrom up to alwaysAffectedUntil always are; the next band only once the current
      // time is past the first parsed cut-off, and the band after that only past the second.
      if (webViewVersion.compareTo(WebViewInfo.affectedFrom) >= 0) {
        if (webViewVersion.compareTo(WebViewInfo.alwaysAffectedUntil) < 0) {
          webViewCTProblem = true;
        } else if (webViewVersion.compareTo(WebViewInfo.affectedAfterStartUntil) < 0) {
          webViewCTProblem = currentDate.after(versionIssuesStartDate);
        } else if (webViewVersion.compareTo(WebViewInfo.affectedAfterEndUntil) < 0) {
          webViewCTProblem = currentDate.after(versionIssuesEndDate);
        }
      }
    }

    // Prep map of data to send with error
    Map<String, String> customData = new HashMap<>();
    customData.put("sslError", error.toString());
    if (webViewCTProblem) {
      customData.put("webViewCTProblem", "yes");
    } else {
      customData.put("webViewCTProblem", "no");
    }
    String wvVersion;
    // The version is read again here; a null result is sent as an empty string.
    WebViewInfo.WebViewVersion wv_version = WebViewInfo.getWebViewVersion();
    if (wv_version != null) {
      wvVersion = wv_version.toString();
    } else {
      wvVersion = new String();
    }
    customData.put("webViewVersion", wvVersion);
    customData.put("currentUrl", wv.getUrl());
    customData.put("originalUrl", wv.getOriginalUrl());
    customData.put("errorShown", "true");

    sendReport("The user encountered an SSL Cert error", customData);

    // No dialog is built for a finishing activity, although the report has already been sent.
    if (!activity.isFinishing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      if (webViewCTProblem) {
        builder.setMessage(activity.getString(R.string.webview_ct_broken_message));
        builder.setTitle(activity.getString(R.string.webview_ct_broken_title));
        builder.setPositiveButton(activity.getString(R.string.genericUpdateAction),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                upgradeWebView(activity);
              }
            });
        builder.setNeutralButton(activity.getString(R.string.genericContinueAction),
            (dialog, id) -> {
              handler.cancel();
            });
      } else {
        // Primary error codes not listed keep the generic message; the chosen text is joined to
        // the continue text with a space.
        String errStr = activity.getString(R.string.ssl_cert_error_message_generic);
        switch (error.getPrimaryError()) {
          case SslError.SSL_EXPIRED:
            errStr = activity.getString(R.string.ssl_cert_error_message_expired);
            break;
          case SslError.SSL_IDMISMATCH:
            errStr = activity.getString(R.string.ssl_cert_error_message_mismatched);
            break;
          case SslError.SSL_NOTYETVALID:
            errStr = activity.getString(R.string.ssl_cert_error_message_notyetvalid);
            break;
          case SslError.SSL_UNTRUSTED:
            errStr = activity.getString(R.string.ssl_cert_error_message_untrusted);
            break;
          case SslError.SSL_DATE_INVALID:
            errStr = activity.getString(R.string.ssl_cert_error_message_dateinvalid);
            break;
          case SslError.SSL_INVALID:
            errStr = activity.getString(R.string.ssl_cert_error_message_invalid);
            break;
        }
        builder.setMessage(errStr + " " + activity.getString(R.string.ssl_cert_error_message_continue));
        builder.setTitle(activity.getString(R.string.ssl_cert_error_title));
        builder.setPositiveButton(activity.getString(R.string.genericOKAction),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                handler.cancel();
              }
            });
      }
      builder.setNegativeButton(activity.getString(R.string.genericCancelAction),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              handler.cancel();
              activity.finish();
            }
          });
      // Not cancelable, so back presses or outside taps can't dismiss it without a button choice.
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  /**
   * True when the package manager knows the store package; the 0 flag asks for no extra info, and
   * NameNotFoundException means it is absent.
   */
  private boolean checkForPlayStore(Context candidate) {
    try {
      candidate.getPackageManager().getPackageInfo("com.android.vending", 0);
      return true;
    } catch (PackageManager.NameNotFoundException up) {
      return false;
    }
  }

  /**
   * Acts only with the store present and WebView package info available; it opens the market
   * details page for the current WebView package if that name is in WebViewInfo.providerPackages,
   * stopping at the first match, and ignores a missing handler.
   */
  private void upgradeWebView(Context candidate) {
    if (checkForPlayStore(candidate)) {
      PackageInfo wvInfo = WebViewInfo.getWebViewPackageInfo();
      if (wvInfo != null){
        String wvPackageName = wvInfo.packageName;
        // Search for known provider packages
        for (int i = 0; i < WebViewInfo.providerPackages.length; i++) {
          String publisherPackage = WebViewInfo.providerPackages[i];
          if (publisherPackage.equals(wvPackageName)) {
            // Found a match. Redirect to the Play Store page for this package
            try {
              candidate.startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + wvPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
              // Don't attempt anything else
            }
            break;
          }
        }
      }
    }
  }
}

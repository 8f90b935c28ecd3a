package app.webview;

import android.net.Uri;

/**
 * Receives the web view's page events: Main implements it, CMWebView and CMWebViewClient call it.
 */
public interface WebEventHandler {

  /** A page finished loading and the web view is to be shown. */
  void onWebPageShown(Uri uri, boolean initialLoadCompleted);

  /** A page after the first one finished loading. */
  void trackPageView(Uri uri);

  /** A load failed because the device is offline. */
  void showOfflinePage(Uri uri);

  /** A load from the app's own servers failed. */
  void showErrorPage(Uri uri);
}

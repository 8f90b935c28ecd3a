package app.util.webview;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.quameren.wrapper.MainApplication;

import java.util.Arrays;

/**
 * The installed WebView's package and version, and the WebView versions hit by the certificate
 * transparency fault of late 2016.
 */
public final class WebViewInfo {

  /**
   * Packages that provide the system WebView and are updated through the Play Store: Android
   * System WebView and its beta/dev/canary channels, and Chrome (the provider on Android 7 to 9)
   * with its channels.
   */
  public static final String[] providerPackages = {
      "com.google.android.webview",
      "com.google.android.webview.beta",
      "com.google.android.webview.dev",
      "com.google.android.webview.canary",
      "com.android.chrome",
      "com.chrome.beta",
      "com.chrome.dev",
      "com.chrome.canary"
  };

  // Bounds of the affected versions. Source: the public Chrome/Chromium release notes and bug
  // reports of November 2016 to January 2017 on NET::ERR_CERTIFICATE_TRANSPARENCY_REQUIRED errors
  // (Android System WebView shares Chrome's version numbers). Builds of that time checked
  // certificate transparency only while the build was under ten weeks old and afterwards rejected
  // the certificates that needed it: all of M53 (53.0.2785) from November 2016, M54 (54.0.2840)
  // from about 2016-12-27 and the first M55 builds (55.0.2883) from about 2017-01-07, the dates
  // CMWebViewClient checks; 55.0.2883.91 is taken as the first M55 build without the fault.
  // Recalled from those notes, not re-checked against them here.
  public static final WebViewVersion affectedFrom = new WebViewVersion("53.0.2785.0");
  public static final WebViewVersion alwaysAffectedUntil = new WebViewVersion("54.0.2840.0");
  public static final WebViewVersion affectedAfterStartUntil = new WebViewVersion("55.0.2883.0");
  public static final WebViewVersion affectedAfterEndUntil = new WebViewVersion("55.0.2883.91");

  private WebViewInfo() {
  }

  /**
   * The package of the WebView in use: asked from the system on Android 8 and later, else the
   * first installed provider package.
   */
  public static PackageInfo getWebViewPackageInfo() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return WebView.getCurrentWebViewPackage();
    }
    PackageManager pm = MainApplication.instance.getPackageManager();
    for (String packageName : providerPackages) {
      try {
        return pm.getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        // try the next provider
      }
    }
    return null;
  }

  /** The version of the WebView in use, or null when it is unknown or unreadable. */
  public static WebViewVersion getWebViewVersion() {
    PackageInfo info = getWebViewPackageInfo();
    if (info == null || info.versionName == null) {
      return null;
    }
    try {
      return new WebViewVersion(info.versionName);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** A dotted version such as 55.0.2883.91, compared part by part; missing parts count as 0. */
  public static final class WebViewVersion implements Comparable<WebViewVersion> {
    private final int[] parts;

    /**
     * Reads the leading dotted numbers of a version name ("55.0.2883.91 beta" gives 55.0.2883.91).
     * @throws IllegalArgumentException when the name does not start with a number
     */
    public WebViewVersion(String versionName) {
      String numbers = versionName.trim().split("[^0-9.]", 2)[0];
      String[] fields = numbers.split("\\.");
      int count = 0;
      int[] read = new int[fields.length];
      for (String field : fields) {
        if (field.isEmpty()) {
          break;
        }
        read[count++] = Integer.parseInt(field);
      }
      if (count == 0) {
        throw new IllegalArgumentException("Not a version: " + versionName);
      }
      this.parts = Arrays.copyOf(read, count);
    }

    @Override
    public int compareTo(WebViewVersion other) {
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
        int mine = i < parts.length ? parts[i] : 0;
        int theirs = i < other.parts.length ? other.parts[i] : 0;
        if (mine != theirs) {
          return Integer.compare(mine, theirs);
        }
      }
      return 0;
    }

    @Override
    public String toString() {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
        if (i > 0) {
          text.append('.');
        }
        text.append(parts[i]);
      }
      return text.toString();
    }
  }
}

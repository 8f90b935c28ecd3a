package com.quameren.wrapper.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quameren.wrapper.Main;
import com.quameren.wrapper.MainApplication;
import app.wrapper.core.util.UrlBuilder;
import app.common.text.util.StringBuilders;
import app.webview.WebEventHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * WebView that shows the app's web content.
 */
public class CMWebView
    extends WebView
{
// - Class data members
    public boolean                 firstLoadFinished;

    /**
     * Holds the callback for a pending file chooser request. It is null when no request is open.
     */
    public ValueCallback<Uri[]>    filePathCallback;
    public String                  cameraPhotoPath;
    
    public String                  defaultStatus  = "ok";
    
    
// - Class data members
    public Main          activity;
    public WebEventHandler   eventHandler;


// - Public Class Interface
    /**
     * CMWebView()
     * Sets up the web settings and the user agent.
     * @param context - associated activity
     * @param attrs - XML layout info from resources
     */
    public CMWebView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // This cast fails unless the view is inflated with a Main activity as its context.
        activity = (Main)context;

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); // enable site to use local storage

        // The suffix is appended to the WebView's own user agent, so the server sees the normal
        // browser string followed by this app marker.
        final String sfx = "\u0020CupidWrapper_android_4.1.0.3377";
        final String orgUa = webSettings.getUserAgentString();
        webSettings.setUserAgentString(orgUa + sfx);
    }


    /**
     * addResolvedIntents()
     * Get the list of packages which can handle the given intent and add a copy of the
     * intent, scoped to each package, to the list.
     * @param context The context used to get the PackageManager
     * @param listToAdd The list of Intents this one is added to
     * @param intent The associated Intent info
     * @return The provided list - but with Intents added to it
     */
    public static List<Intent> addResolvedIntents(Context context, List<Intent> listToAdd, Intent intent)
    {
        final PackageManager packageManager = context.getPackageManager();

        // Flags of 0 also return activities that are not marked as default, so every handler of
        // the intent is included.
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo ri : resolveInfoList) {
            String packageName = ri.activityInfo.packageName;
            // Each copy is scoped to one package, so a chooser built from the list shows one entry
            // per app instead of resolving the intent again.
            Intent jaIntent = new Intent(intent); // make a replacement intent based on original
            // apply the package name to scope this Intent
            jaIntent.setPackage(packageName);
            listToAdd.add(jaIntent);
        }
        return listToAdd;
    }// end of addResolvedIntents()


    /**
     * setFirstLoadFinished()
     * Records whether the first load has finished.
     * @param state - True once the first load has finished
     */
    private void setFirstLoadFinished(boolean state)
    {
        this.firstLoadFinished = state;
    }

    public boolean getFirstLoadFinished() { return firstLoadFinished; }

    public ValueCallback<Uri[]> getFilePathCallback() { return filePathCallback; }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) { filePathCallback = callback; }

    public String getCameraImagePath() { return cameraPhotoPath; }

    public void setCameraImagePath(String path) { cameraPhotoPath = path; }


    /**
     * createImageFile() creates a uniquely named JPEG file in the app's pictures directory
     * @return The File object made by this function
     * @throws IOException if the file cannot be created
     */
    public final File createImageFile()
        throws IOException
    {
        // Timestamps are only unique to the second. createTempFile appends random digits, so two
        // captures in the same second still get different files.
        final String tDomain, tSuffix, timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        tDomain = "JPEG_";
        tSuffix = "_";

        final String imageFileName = StringBuilders.concat(tDomain, timeStamp, tSuffix);
        // getExternalFilesDir can return null when external storage is not available, and
        // createTempFile then uses the system temp directory instead.
        final File   storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File   image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;

    }// end of createImageFile()


    /**
     * loadHomePage() loads the app server's home page for the device language
     */
    public void loadHomePage()
    {
        Properties props = MainApplication.appProperties;
        String lng = new UrlBuilder().build(Locale.getDefault(), props);
        final String newUrl = StringBuilders.newBuilder("https://")
                                            .append(props.getProperty("appServer"))
                                            .append("/")
                                            .append(lng.equals("en") ? "" : lng)
                                            .toString();
        this.loadUrl(newUrl);
    }


    /**
     * onFirstLoadFinished() marks the first load as finished and passes the Uri to the event handler
     * @param uri The Uri of the page that finished loading
     */
    public void onFirstLoadFinished(Uri uri)
    {
        // The flag is set before the call, so the handler always gets true here.
        this.setFirstLoadFinished(true);

        // A NullPointerException is thrown unless setEventHandler was called first.
        this.eventHandler.onWebPageShown(uri, firstLoadFinished);
    }


    /**
     * setEventHandler() registers the handler for status events.
     * @param handler Holder for the event handling code
     */
    public void setEventHandler(WebEventHandler handler)
    {
        this.eventHandler = handler;

    }// end of setEventHandler()
}// end of CMWebView class definition

/*
 * Answers a page's file-input request with an image chooser: it settles any earlier pending
 * callback with null, stores the new one on the shared CMWebView, collects gallery and, when
 * possible, camera intents, and starts one chooser for result under request code 8500. The camera
 * branch saves the content URI of a fresh image file in webView.cameraPhotoPath; with no usable
 * app the callback gets null at once.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.quameren.wrapper.Main;
import com.quameren.wrapper.thaicupid.R;
import com.quameren.wrapper.webview.CMWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileChooserChromeClient extends WebChromeClient {

  public final CMWebView webView;

  public FileChooserChromeClient(Context androidContext, CMWebView CMWebView) {
    // The context must be the Main activity
    Main mainActivity = (Main) androidContext;
    this.webView = CMWebView;
  }

  @Override
  public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    Intent chooserIntent = null;
    // Only one callback is kept, so the old one is settled first rather than left waiting.
    if (webView.filePathCallback != null) {
      webView.filePathCallback.onReceiveValue(null);
    }
    webView.filePathCallback = filePathCallback;

    ArrayList<Intent> intents = new ArrayList<>();
    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    CMWebView.addResolvedIntents(webView.activity, intents, pickIntent);
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Camera is offered only if some activity handles capture and an image file could be created;
    // the same provider URI goes into cameraPhotoPath and EXTRA_OUTPUT.
    if (captureIntent.resolveActivity(webView.activity.getPackageManager()) != null) {
      File photoFile;
      try {
        photoFile = webView.createImageFile();
      } catch (IOException e) {
        Log.e("CMWrapper-CMWebView", "Unable to create Image File", e);
        photoFile = null;
      }
      if (photoFile != null) {
        webView.cameraPhotoPath = FileProvider.getUriForFile(webView.activity,
            "com.quameren.wrapper.thaicupid.provider", photoFile).toString();
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(webView.activity,
            "com.quameren.wrapper.thaicupid.provider", photoFile));
        CMWebView.addResolvedIntents(webView.activity, intents, captureIntent);
      }
    }
    if (intents.size() > 0) {
      // The last intent heads the chooser, the others are offered as initial intents
      chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1),
          webView.activity.getString(R.string.photo_intent_chooser_title));
      // For [pick, capture], capture heads the chooser and pick is the one initial intent.
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
          intents.toArray(new Parcelable[intents.size()]));
      webView.activity.startActivityForResult(chooserIntent, 8500);
    } else {
      // No gallery or camera app: the page gets no file
      webView.filePathCallback.onReceiveValue(null);
      webView.filePathCallback = null;
    }
    // Returning true tells the WebView the request is handled here, the no-app case included.
    return true;
  }
}

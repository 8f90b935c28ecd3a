package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Receiver for the connectivity broadcast. It remembers whether the device was connected and tells
 * its listener when that changes: a lost connection has the load state checked, a regained one has
 * it rechecked and the web layout shown again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

  /** The events Main takes from this receiver. */
  public interface WebEventListener {
    void onLoadStateChecked();

    void onLoadStateRechecked();

    void showWebLayout(Uri uri);
  }

  private boolean connected;
  private final WebEventListener listener;

  public ConnectivityReceiver(boolean connected, WebEventListener listener) {
    this.connected = connected;
    this.listener = listener;
  }

  /** True when there is an active network and it is connected. */
  public static boolean isConnected(ConnectivityManager cm) {
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean nowConnected = cm != null && isConnected(cm);
    if (nowConnected == connected) {
      return;
    }
    connected = nowConnected;
    if (connected) {
      listener.onLoadStateRechecked();
      // The broadcast names no page; the listener shows the web view with what it holds.
      listener.showWebLayout(Uri.EMPTY);
    } else {
      listener.onLoadStateChecked();
    }
  }
}

/*
 * Holds notification alert settings: an android.resource URI built from the package name and the
 * raw sound resource id, and a vibration pattern {0, 1000}.
 */
package app.notify;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quameren.wrapper.thaicupid.R;

public final class NotificationSound {

  public final Context context;
  public final long[] vibrationPattern = new long[] { 0L, 1000L };
  public final Uri soundUri;

  public NotificationSound(Context context) {
    this.context = context;
    soundUri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.notificationsnd);
  }
}

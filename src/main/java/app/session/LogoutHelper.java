package app.session;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.urbanairship.UAirship;

/**
 * Session state kept beside the member id that login and logout store under "currentMemberId" in
 * the default shared preferences.
 */
public class LogoutHelper {
  private static final String MEMBER_ID_KEY = "currentMemberId";
  private static final String LOGIN_STATE_KEY = "loginState";

  // Keeps the push named user in step with the stored member id. Shared preferences hold their
  // listeners weakly, so the one listener is held here.
  private static final SharedPreferences.OnSharedPreferenceChangeListener MEMBER_ID_RECEIVER =
      (prefs, key) -> {
        if (MEMBER_ID_KEY.equals(key)) {
          syncNamedUser(prefs);
        }
      };

  public final Context context;
  public final NotificationManager notificationManager;

  public LogoutHelper(Activity activity) {
    this.context = activity.getApplicationContext();
    this.notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** From now on every change of the stored member id is passed on to the push named user. */
  public void startReceiver() {
    PreferenceManager.getDefaultSharedPreferences(context)
        .registerOnSharedPreferenceChangeListener(MEMBER_ID_RECEIVER);
  }

  /** Stores the login state ("loggedin" or "loggedout") under "loginState". */
  public void setLoginState(String state) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(LOGIN_STATE_KEY, state).apply();
  }

  /** Passes the stored member id to the push named user at once (none for id 0). */
  public void syncMemberId() {
    syncNamedUser(PreferenceManager.getDefaultSharedPreferences(context));
  }

  private static void syncNamedUser(SharedPreferences prefs) {
    String memberId = prefs.getString(MEMBER_ID_KEY, "0");
    UAirship.shared().namedUser.setId("0".equals(memberId) ? null : memberId);
  }
}

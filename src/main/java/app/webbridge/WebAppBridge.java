/*
 * Exposes methods marked @JavascriptInterface for page script in a WebView to call. A login call
 * stores the member id in default shared preferences and sets it as the push named user. It then
 * starts the logout helper's receiver, sets the state to "loggedin" and tags crash reports with
 * the id. A payment call opens the billing activity with the member id and language. The remaining
 * methods return fixed version values or only check their arguments.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.quameren.wrapper.BillingActivity;
import com.quameren.wrapper.Main;
import com.raygun.raygun4android.RaygunClient;
import com.raygun.raygun4android.messages.shared.RaygunUserInfo;
import com.urbanairship.UAirship;

import app.notify.AppEnvironment;
import app.session.LogoutHelper;

import java.util.Objects;

public class WebAppBridge {
    public final Activity activity;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void processLogin(int memberId) {
        // Throws if no environment instance exists, before any login state is touched.
        Objects.requireNonNull(AppEnvironment.getInstance());
        LogoutHelper helper = new LogoutHelper(activity);

        String memberIdStr = Integer.toString(memberId);
        // member id 0 is skipped
        if (!memberIdStr.equals(Integer.toString(0))) {
            UAirship.shared().namedUser.setId(memberIdStr);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(helper.context).edit();
            editor.putString("currentMemberId", memberIdStr);
            editor.apply();
            helper.startReceiver();
            helper.setLoginState("loggedin");
        }

        // Runs even for member id 0, so crash reports are tagged with "0" although the rest of the
        // login was skipped.
        RaygunClient.setUser(new RaygunUserInfo(Integer.toString(memberId)));
    }

    @Deprecated
    @JavascriptInterface
    public void registerAlias(int memberId) {
        processLogin(memberId);
    }

    @JavascriptInterface
    public void registerPageChange(String url) {
        // Throws ClassCastException if the bridge was built with an activity other than Main, and
        // NullPointerException for a null url; nothing else happens.
        Objects.requireNonNull((Main) activity);
        Objects.requireNonNull(url, "url");
    }

    @JavascriptInterface
    public void triggerPaymentScreen(int memberId) {
        // The language defaults to "en" when the page passes only the id.
        triggerPaymentScreen(memberId, "en");
    }

    @JavascriptInterface
    public void triggerPaymentScreen(int memberId, String memberLang) {
        // The member id and the language are passed to the billing screen as intent extras under
        // the "com.quameren." keys.
        Intent billingIntent = new Intent(activity, BillingActivity.class);
        billingIntent.putExtra("com.quameren.memberId", memberId);
        billingIntent.putExtra("com.quameren.memberLang", memberLang);
        activity.startActivity(billingIntent);
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 41003377;
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return "4.1.0.3377";
    }
}

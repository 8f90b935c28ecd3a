// Stand-in for an obfuscated helper of the push service SDK (Urban Airship, not served): the Play
// services status, as Google's GoogleApiAvailability reports it.
package g.c;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class s {
    public static int d0(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}

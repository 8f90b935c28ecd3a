// Stand-in for a helper of the push service SDK (Urban Airship, not served): checks for
// the Play Store and the Play services library.
package com.urbanairship.google;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlayServicesUtils {
    /** The Play Store (com.android.vending) is installed on the device. */
    public static boolean isGooglePlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The Play services library is on the app's class path. */
    public static boolean isGooglePlayServicesDependencyAvailable() {
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

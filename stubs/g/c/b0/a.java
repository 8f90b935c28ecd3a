// Stand-in for an obfuscated helper of the push service SDK (Urban Airship, not served): checks for
// the Play Store and the Play services library.
package g.c.b0;

import android.content.Context;
import android.content.pm.PackageManager;

public class a {
    /** The Play Store (com.android.vending) is installed on the device. */
    public static boolean b(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The Play services library is on the app's class path. */
    public static boolean a() {
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

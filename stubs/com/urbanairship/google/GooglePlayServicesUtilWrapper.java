// Stand-in for a helper of the push service SDK (Urban Airship, not served): the Play
// services status, as Google's GoogleApiAvailability reports it.
package com.urbanairship.google;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtilWrapper {
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}

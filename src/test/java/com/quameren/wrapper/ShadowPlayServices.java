package com.quameren.wrapper;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes the Robolectric device report Google Play services as installed (applied to every test in
 * robolectric.properties). Robolectric does not reset its static state: tests restore status.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }
}

// Stand-in for the push service SDK's autopilot (Urban Airship, not served): the app's subclass, named
// in the manifest meta-data "com.urbanairship.autopilot", gives the options and is told when the
// service is ready (see AirshipStartProvider).
package com.urbanairship;

import android.content.Context;

public abstract class Autopilot {
    public abstract void onAirshipReady(UAirship airship);

    public abstract AirshipConfigOptions createAirshipConfigOptions(Context context);
}

// Stand-in for the push service SDK's push callback (Urban Airship, not served): the app registers
// listeners in PushManager.pushListeners, and each push the service receives is handed to them.
package com.urbanairship.push;

import android.os.Bundle;

public interface PushListener {
    /** A push received by the service: its payload as a Bundle of strings. */
    void onPushReceived(Bundle push);
}

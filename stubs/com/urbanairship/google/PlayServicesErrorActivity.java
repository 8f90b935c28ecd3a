// Stand-in for the push service SDK's Play services resolution screen (Urban Airship, not served):
// shows Google's error dialog for the current Play services status and closes when it is dismissed,
// or at once when there is nothing the user can resolve.
package com.urbanairship.google;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesErrorActivity extends Activity {
    private static final int REQUEST_RESOLVE = 1000;

    @Override
    protected void onStart() {
        super.onStart();
        GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
        int status = gpa.isGooglePlayServicesAvailable(this);
        Dialog dialog = gpa.isUserResolvableError(status) ? gpa.getErrorDialog(this, status, REQUEST_RESOLVE) : null;
        if (dialog == null) {
            finish();
            return;
        }
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}

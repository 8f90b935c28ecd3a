// Stand-in for the push service SDK's configuration (Urban Airship, not served): the options the
// autopilot builds for take-off.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public final Context context;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder builder) {
        this.context = builder.context;
        this.inProduction = builder.inProduction;
    }

    public static final class Builder {
        private Context context;
        private boolean inProduction;

        /** Applies the app's defaults: the application context the service runs with. */
        public Builder applyDefaultProperties(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public AirshipConfigOptions build() {
            if (context == null) {
                throw new IllegalStateException("No context: call applyDefaultProperties(context) before build()");
            }
            return new AirshipConfigOptions(this);
        }
    }
}

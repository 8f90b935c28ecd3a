// Stand-in for the push service SDK's push manager (Urban Airship, not served): the preference
// store, the channel registration, the notification factory and the push listeners. The service
// itself is not rebuilt: pushes come in through deliver(Bundle).
package com.urbanairship.push;

import android.os.Bundle;
import android.util.Log;

import com.urbanairship.PreferenceDataStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {
    public final PreferenceDataStore preferenceDataStore;
    public final ChannelRegistration channelRegistration = new ChannelRegistration();
    /** Shows the service's own notification for a push; null leaves notifications to the listeners. */
    public NotificationFactory notificationFactory = push -> Log.i("PushManager", "notification: " + push.getString("com.urbanairship.push.ALERT"));
    public final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();

    public PushManager(PreferenceDataStore store) {
        this.preferenceDataStore = store;
    }

    /** A push received by the service: shown by the notification factory (if any), then handed to each listener. */
    public void deliver(Bundle push) {
        NotificationFactory factory = notificationFactory;
        if (factory != null) {
            factory.show(push);
        }
        for (PushListener listener : pushListeners) {
            listener.onPushReceived(push);
        }
    }

    public interface NotificationFactory {
        void show(Bundle push);
    }

    /** The device's channel registration with the service. */
    public static final class ChannelRegistration {
        /** Asks for a registration update (the stand-in has no service to send it to: it records it). */
        public void updateRegistration() {
            Log.i("PushManager", "channel registration update");
        }
    }
}

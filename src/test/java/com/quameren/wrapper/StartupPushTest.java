/*
 * Checks what the application sets up when it starts, how pushes become notifications, and the
 * Play services check when Main starts. Pushes go through the push service's own deliver, which
 * reaches the registered PushListener and so NotificationTask. The test runs that task's
 * background step inline, then idles the main looper so its post-execute step posts the
 * notification. ShadowPlayServices.status is static and outlives a test, so restorePlayServices
 * sets it back to SUCCESS after each one.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.quameren.wrapper.notifications.PushListener;
import com.quameren.wrapper.thaicupid.R;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesErrorActivity;

import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Start-up, push notifications and the Play services check at Main's start (jobs 1, 15, 16). */
@RunWith(RobolectricTestRunner.class)
public class StartupPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restorePlayServices() {
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
    }

    @Test
    public void appStartCreatesChannelsAndRunsTheAutopilot() {
        // The running application is the one robolectric.properties sets, a MainApplication.
        assertTrue(app instanceof MainApplication);
        // The channel sound is addressed by the raw resource's numeric id.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notificationsnd);
        // Each row holds a channel id, its name and its description.
        String[][] channels = {
            {"MAIL.SENT", app.getString(R.string.messagesNotificationCategory), app.getString(R.string.messagesNotificationDescription)},
            {"INTEREST.SENT", app.getString(R.string.interestsNotificationCategory), app.getString(R.string.interestsNotificationDescription)}};
        for (String[] c : channels) {
            NotificationChannel channel = nm.getNotificationChannel(c[0]);
            assertEquals(c[1], String.valueOf(channel.getName()));
            assertEquals(c[2], channel.getDescription());
            assertEquals(sound, channel.getSound());
            assertTrue(channel.shouldVibrate());
            // No delay, then 1000 ms of vibration.
            assertArrayEquals(new long[] {0L, 1000L}, channel.getVibrationPattern());
        }

        // The push service took off with the manifest's autopilot, which enabled notifications,
        // refreshed the registration, dropped the service's own notifications and added its listener.
        assertEquals("true", app.getSharedPreferences("com.urbanairship.preferences", Context.MODE_PRIVATE)
                .getString("com.urbanairship.push.USER_NOTIFICATIONS_ENABLED", null));
        // The registration refresh shows as a line under the PushManager tag.
        assertTrue(TestSupport.logs("PushManager").contains("channel registration update"));
        UAirship airship = UAirship.shared();
        // A null notification factory means the push service posts no notification of its own.
        assertNull(airship.pushManager.notificationFactory);
        assertEquals(1, airship.pushManager.pushListeners.size());
        // Exactly one listener, the app's PushListener, so every push is handled once.
        assertTrue(airship.pushManager.pushListeners.get(0) instanceof PushListener);
    }

    @Test
    public void pushPostsNotificationWithThumbnailOrGenderPlaceholder() throws Exception {
        byte[] png;
        try (InputStream in = app.getResources().openRawResource(R.drawable.ic_notification_transparent)) {
            // Read from the app's own resource so the server has a real image to return.
            png = in.readAllBytes(); // a square image; the placeholders are wide (male) and tall (female)
        }
        MockWebServer server = new MockWebServer();
        // The first request gets the image, the second a 404.
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        // NotificationTask's background part runs at once; onPostExecute waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            ShadowNotificationManager posted = shadowOf(nm);
            // A male-gender push with a working thumbnail link.
            deliver(push("MAIL.SENT", "7", server.url("/thumbs/7.png").toString(), "male"));
            assertEquals("/thumbs/7.png", server.takeRequest().getPath());
            // Each notification is posted with the push type as tag and mId as id.
            Notification mail = posted.getNotification("MAIL.SENT", 7);
            assertEquals("MAIL.SENT", mail.getChannelId());
            assertEquals("New message", String.valueOf(mail.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // The title comes from heading, the text from the alert.
            assertEquals("Anna wrote to you", String.valueOf(mail.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // Square, so it is the downloaded thumbnail rather than a placeholder.
            assertEquals("square", shape(mail));
            Intent tap = shadowOf(mail.contentIntent).getSavedIntent();
            assertEquals(Main.class.getName(), tap.getComponent().getClassName());
            // The tap opens Main with the push's notificationLink as com.quameren.url.
            assertEquals("/messages/7", tap.getStringExtra("com.quameren.url"));

            // A failing link (404) or none: the gender placeholder, female unless "male".
            deliver(push("INTEREST.SENT", "8", server.url("/thumbs/8.png").toString(), "male"));
            Notification interest = posted.getNotification("INTEREST.SENT", 8);
            assertEquals("INTEREST.SENT", interest.getChannelId());
            // Wide: the male placeholder after the 404.
            assertEquals("wide", shape(interest));
            deliver(push("MAIL.SENT", "9", null, null));
            // Neither link nor gender: the tall female placeholder.
            assertEquals("tall", shape(posted.getNotification("MAIL.SENT", 9)));

            // Without mId nothing is posted.
            int count = posted.size();
            // The link is still built, as /messages/null, but without mId nothing is posted.
            deliver(push("MAIL.SENT", null, null, "female"));
            assertEquals(count, posted.size());
        } finally {
            // The executor override is static, so it is cleared even when an assertion fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
            server.shutdown();
        }
    }

    @Test
    public void mainStartOpensPlayServicesResolutionWhenUserCanResolve() {
        // One controller and one Main; each restart below runs the start-up check again.
        ActivityController<Main> controller = TestSupport.launchMain(null);
        ShadowActivity main = shadowOf(controller.get());
        controller.pause().stop();
        // Without the Play Store there is no check.
        ShadowPlayServices.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        controller.restart();
        // The update is needed, but without the Play Store there is no check, so nothing starts.
        assertNull(main.getNextStartedActivity());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // Installing a package named com.android.vending makes the Play Store present.
        shadowOf(app.getPackageManager()).installPackage(store);
        controller.stop().restart();
        assertEquals(PlayServicesErrorActivity.class.getName(),
                main.getNextStartedActivity().getComponent().getClassName());

        ShadowPlayServices.status = ConnectionResult.DEVELOPER_ERROR;
        // Error 10 cannot be fixed by the user, so nothing opens and only a log line remains.
        controller.stop().restart();
        assertNull(main.getNextStartedActivity());
        assertTrue(TestSupport.logs("Airship").contains("Error 10 is not user recoverable."));

        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        controller.stop().restart();
        // Play services ready: no activity is started.
        assertNull(main.getNextStartedActivity());
    }

    private static Bundle push(String mType, String mId, String thumbLink, String gender) {
        Bundle push = new Bundle();
        push.putString("heading", "New message");
        push.putString("com.urbanairship.push.ALERT", "Anna wrote to you");
        push.putString("mType", mType);
        // notificationLink is always set, built even from a null mId.
        push.putString("notificationLink", "/messages/" + mId);
        if (mId != null) push.putString("mId", mId);
        if (thumbLink != null) push.putString("memberThumbLink", thumbLink);
        if (gender != null) push.putString("gender", gender);
        return push;
    }

    private static void deliver(Bundle push) {
        UAirship.shared().pushManager.deliver(push);
        // Idling lets the task's post-execute step, queued on the main looper, post the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shape(Notification notification) {
        // The large icon's proportions tell the thumbnail (square) from the male (wide) and female
        // (tall) placeholders.
        Bitmap icon = shadowOf(notification.getLargeIcon()).getBitmap();
        int w = icon.getWidth(), h = icon.getHeight();
        return w > h ? "wide" : w < h ? "tall" : "square";
    }
}

/*
 * Sets up process-wide state when the application starts: it publishes itself through a static
 * field, loads shared settings from an asset file, starts crash reporting, creates the mail and
 * interest notification channels on Android 8.0 and later, and registers activity lifecycle
 * callbacks. Other classes read the loaded settings through the static appProperties field, so
 * they see values only after onCreate has run.
 */
package com.quameren.wrapper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.util.Log;

import app.notify.AppEnvironment;
import app.notify.NotificationSound;
import app.main.core.status.StatusFlags;
import com.quameren.wrapper.thaicupid.R;
import com.raygun.raygun4android.RaygunClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class MainApplication
    extends Application
{
// - Static Class Data Members
    public static MainApplication instance;


// - Static Public Member Interfaces
    public static final Properties appProperties = new Properties();


// - Public Member Interfaces
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set early so later code in this method, starting with the crash reporter, can reach the
        // application through the static field.
        instance = this;
        
        AppEnvironment.init();
        AssetManager am = this.getResources().getAssets();    

        // The try-with-resources closes the asset stream whether or not loading succeeds; a
        // failure is only logged and startup continues, so keys missing from appProperties make
        // getProperty return null.
        try (InputStream iSt = am.open("cmWV.properties")) {
            appProperties.load(iSt);
        }
        catch (IOException exc) {
            Log.e("CMWrapper-MainApp", "Failed to load and open global properties file");
            exc.printStackTrace();
        }
        
        // Crash reporting starts after the settings load, with tags that mark reports as coming
        // from the Android wrapper.
        RaygunClient.init(instance);
        RaygunClient.setTags(Arrays.asList("android", "wrapper"));
        RaygunClient.enableCrashReporting();
        
        // Push notification support:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channels for mail and interest notifications:
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // One sound and vibration pattern is shared by both channels below.
            NotificationSound   nsnd = new NotificationSound(this);
            // Marks the channel sound as notification audio rather than media playback.
            AudioAttributes     aa = new AudioAttributes
                                         .Builder()
                                         .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                         .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                         .build();
            
            // If the service is unavailable, no channel is created and startup carries on.
            if (nm != null)
            {
                // One time creation Mail notification channel:
                String Name = this.getString(R.string.messagesNotificationCategory);
                String Description = this.getString(R.string.messagesNotificationDescription);
                // The channel id is fixed, so notifications must use "MAIL.SENT" to land in this
                // channel.
                NotificationChannel m_channel = new NotificationChannel("MAIL.SENT",
                                                                        Name,
                                                                        NotificationManager.IMPORTANCE_DEFAULT);
                m_channel.setDescription(Description);
                m_channel.setSound(nsnd.soundUri, aa);
                m_channel.setVibrationPattern(nsnd.vibrationPattern);
                nm.createNotificationChannel(m_channel);
                
                // One time creation Interest notification channel:
                Name = this.getString(R.string.interestsNotificationCategory);
                Description = this.getString(R.string.interestsNotificationDescription);
                // Notifications must use the fixed id "INTEREST.SENT" to land in this channel.
                NotificationChannel i_channel = new NotificationChannel("INTEREST.SENT",
                                                                        Name,
                                                                        NotificationManager.IMPORTANCE_DEFAULT);
                i_channel.setDescription(Description);
                i_channel.setSound(nsnd.soundUri, aa);
                i_channel.setVibrationPattern(nsnd.vibrationPattern);
                nm.createNotificationChannel(i_channel);
            }
        }

        StatusFlags statusFlags = new StatusFlags();
        // Registered during application startup, so it receives the lifecycle events of activities
        // created afterwards.
        registerActivityLifecycleCallbacks(statusFlags);
    }
}

package com.quameren.wrapper;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Plays the host's part at the process start (set as the application in robolectric.properties):
 * Android creates the manifest's content providers before the application's onCreate, Robolectric
 * doesn't.
 */
public class HostApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Robolectric keeps static state from test to test but gives each test new folders: drop
        // the FileProvider roots cached for an earlier test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        try {
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

// Stand-in for the push service SDK's start-up hook (Urban Airship, not served): a content provider
// the manifest declares, so Android creates it when the app's process starts (before
// Application.onCreate). It takes the service off with the autopilot named in the application
// meta-data "com.urbanairship.autopilot". It serves no data.
package com.urbanairship;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * onCreate reads the autopilot class name from the application meta-data, creates it through its
 * no-argument constructor, takes off with its options, then calls onAirshipReady. Without the
 * meta-data it logs a warning and skips take-off; a class that cannot be created or is no
 * Autopilot throws IllegalStateException. All data calls return null or 0.
 */
public class AirshipStartProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        if (context == null) {
            context = getContext();
        }

        String autopilotClass = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                autopilotClass = metaData.getString("com.urbanairship.autopilot");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AirshipStart", "Own package not found", e);
        }
        if (autopilotClass == null) {
            Log.w("AirshipStart", "No autopilot in the manifest: the push service does not take off");
            return true;
        }

        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(autopilotClass, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the autopilot " + autopilotClass, e);
        }

        UAirship airship = UAirship.takeOff(context, autopilot.createAirshipConfigOptions(context));
        autopilot.onAirshipReady(airship);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

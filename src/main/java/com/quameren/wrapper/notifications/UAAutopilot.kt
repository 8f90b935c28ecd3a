/*
 * Configures Airship at app start and draws push notifications that show a member photo. Airship
 * calls createAirshipConfigOptions to build its config, then onAirshipReady, which turns user
 * notifications on, refreshes the channel registration, clears the notification factory and adds a
 * PushListener. NotificationTask runs over a push Bundle: doInBackground downloads the thumbnail
 * off the main thread into the thumbnail field, and onPostExecute reads that field on the main
 * thread, falls back to a bundled placeholder and posts the notification. The bitmap travels
 * through the field rather than the task result, so both steps must run on the same task instance.
 */
package com.quameren.wrapper.notifications

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quameren.wrapper.Main
import app.notify.NotificationSound
import com.quameren.wrapper.thaicupid.R
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.urbanairship.UAirship
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UAAutopilot : Autopilot() {

    @SuppressLint("LogNotTimber")
    override fun onAirshipReady(airship: UAirship) {
        val context = UAirship.getApplicationContext()

        with(airship) {
            // Mark user notifications as enabled and refresh the channel registration
            pushManager.preferenceDataStore.getPreference("com.urbanairship.push.USER_NOTIFICATIONS_ENABLED").put(true.toString())
            pushManager.channelRegistration.updateRegistration()
            pushManager.notificationFactory = null
            pushManager.pushListeners.add(PushListener(context))
        }
    }

    /**
     * Starts from the default properties file in the app's assets, then forces production mode, so
     * production credentials apply whatever that file says about inProduction.
     */
    override fun createAirshipConfigOptions(context: Context): AirshipConfigOptions {
        val options = AirshipConfigOptions.Builder()
            .applyDefaultProperties(context)
            .setInProduction(true)
            .build()

        return options
    }

    class NotificationTask(
        val context: Context,
        pb: Bundle
    ) : AsyncTask<String, Any?, Bitmap?>() {

        /**
         * Keys read from this bundle are memberThumbLink, fallbackThumbLink, gender, heading, the
         * Airship alert text, mType, mId and notificationLink.
         */
        val pushBundle: Bundle = pb

        /**
         * Written on the background thread by doInBackground and read afterwards by onPostExecute;
         * it stays null unless a download decodes.
         */
        var thumbnail: Bitmap? = null

        override fun doInBackground(vararg params: String): Bitmap? {
            val fallbackThumbLink = pushBundle.get("fallbackThumbLink") as String?
            val thumbLink = (if (pushBundle.containsKey("memberThumbLink")) pushBundle.get("memberThumbLink") else fallbackThumbLink) as String?

            try {
                // A null or malformed link makes URL throw MalformedURLException, which is an
                // IOException, so it lands in the catch below and no thumbnail is set.
                with(URL(thumbLink).openConnection() as HttpURLConnection) {
                    try {
                        doInput = true
                        connect()

                        val inputStream = this.inputStream
                        // decodeStream gives null for data it cannot decode, which onPostExecute
                        // then treats like a failed download.
                        thumbnail = BitmapFactory.decodeStream(inputStream)
                    } finally {
                        // Runs whether decoding succeeded or threw, so the connection is released
                        // either way.
                        disconnect()
                    }
                }
            } catch (e: IOException) {
                Log.e("UAAutopilot", "IOException, notification photo thumbnail can't be loaded at all.")
                e.printStackTrace()
            }

            // The image is handed over through the thumbnail field, so the result passed to
            // onPostExecute is null.
            return null
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            // Any exception here, including the null assertions on mType and mId or an mId that is
            // not a number, is printed and no notification is shown.
            try {
                val heading = pushBundle.getString("heading")
                val title = pushBundle.getString("com.urbanairship.push.ALERT")

                if (thumbnail == null) {
                    // A missing gender counts as female; only the exact value male picks the male
                    // placeholder.
                    val gender = pushBundle.getString("gender", "female")
                    thumbnail = BitmapFactory.decodeResource(
                        context.resources,
                        if (gender == "male") R.drawable.nophoto_male else R.drawable.nophoto_female
                    )
                }

                val notManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notBuilder: NotificationCompat.Builder
                val mType = pushBundle.getString("mType")
                val mId = pushBundle.getString("mId")

                // From Android O, sound, vibration and priority belong to the channel named by
                // mType, so only the older branch sets them on the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notBuilder = NotificationCompat.Builder(context, mType!!)
                        .setSmallIcon(R.drawable.ic_notification_transparent)
                        .setContentTitle(heading)
                        .setContentText(title)
                        .setLargeIcon(thumbnail)
                        .setAutoCancel(true)
                } else {
                    val notSound = NotificationSound(context)
                    notBuilder = NotificationCompat.Builder(context, mType!!)
                        .setSmallIcon(R.drawable.ic_notification_transparent)
                        .setContentTitle(heading)
                        .setContentText(title)
                        .setLargeIcon(thumbnail)
                        .setAutoCancel(true)
                        .setVibrate(notSound.vibrationPattern)
                        .setSound(notSound.soundUri)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }

                val intent = Intent(context, Main::class.java)
                // Main receives the link under com.quameren.url only when the push carries
                // notificationLink.
                if (pushBundle.containsKey("notificationLink")) {
                    intent.putExtra("com.quameren.url", pushBundle.get("notificationLink") as String?)
                }

                // Request codes split pending intents by message type: MAIL.SENT gets 1,
                // INTEREST.SENT 2, anything else 0. With FLAG_UPDATE_CURRENT, a newer push of the
                // same type replaces the extras of the earlier pending intent, so two MAIL.SENT
                // notifications both open the latest link.
                val requestCode = when (mType) {
                    "MAIL.SENT" -> 1
                    "INTEREST.SENT" -> 2
                    else -> 0
                }

                val pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                notBuilder.setContentIntent(pIntent)
                // The tag mType plus the numeric mId identify the notification, so a push
                // repeating both replaces the one already shown instead of adding another.
                notManager.notify(mType, mId!!.toInt(), notBuilder.build())

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

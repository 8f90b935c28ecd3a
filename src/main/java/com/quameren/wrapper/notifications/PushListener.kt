package com.quameren.wrapper.notifications

import android.content.Context
import android.os.Bundle

/**
 * The app's push listener, registered with the push service by UAAutopilot: each received push is
 * turned into a notification by NotificationTask.
 */
class PushListener(val context: Context) : com.urbanairship.push.PushListener {

    override fun onPushReceived(push: Bundle) {
        UAAutopilot.NotificationTask(context, push).execute()
    }
}

/* Stand-in for Firebase Cloud Messaging's service base class: Play services would start it and call these. */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * This class takes in no intents itself, unlike the library class, so these callbacks run only
 * when called directly, as Phone.deliver() does.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

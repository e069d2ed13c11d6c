/*
 * Receives push messages, checks that each one belongs to this installation's binding, validates
 * its fields and shows it as a trade notification. When the push token changes, it notifies
 * PushRegistration. Delivery is then reported back to PushRegistration for the message key.
 */
package com.selvarel.traid.customers

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

internal class CustomerPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.tokenChanged(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message whose binding does not match is dropped before any field is read.
        if (!PushRegistration.matches(this, data["binding"])) return
        val kind = data["kind"]?.takeIf {
            it in setOf(
                "open",
                "win",
                "loss",
                "refund",
                "breakeven_moved",
                "breakeven_hit",
            )
        }
        val mode = data["mode"]?.takeIf { it in listOf("demo", "real") }
        val key = data["key"]?.takeIf { it.isNotEmpty() && it.length <= 350 }
        val title = data["title"]?.takeIf { it.length <= 160 }
        val body = data["body"]?.takeIf { it.length <= 1_000 }
        // One missing or out-of-range field drops the whole message, for example a 161-character
        // title.
        if (kind == null || mode == null || key == null || title == null || body == null) return
        val emitted = TradeNotifications.emit(
            this,
            TradeAlert(key, TradeNotifications.channel(this, kind), title, body, "$title\n$body"),
        )
        // The message counts as delivered if emit succeeded or a notification with the same key is
        // already visible.
        PushRegistration.delivered(
            this,
            key,
            emitted || TradeNotifications.isVisible(this, key),
        )
    }
}

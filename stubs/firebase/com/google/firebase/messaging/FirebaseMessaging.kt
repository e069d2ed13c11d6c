/*
 * Stand-in for Firebase Cloud Messaging's client, whose real one needs Google Play services and
 * Google's servers. Tokens are made here and last until deleteToken(); send() and received() play
 * Google's delivery of data messages to the token's device.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var autoInit = true
    private var current: String? = null
    private val inbox = mutableListOf<Map<String, String>>()

    /**
     * Only renewed() reads this flag, and it lives in memory alone, whereas the library keeps the
     * auto-init setting across restarts.
     */
    fun setAutoInitEnabled(enabled: Boolean) = synchronized(this) { autoInit = enabled }

    /**
     * The returned task is already complete and the token is made locally on first use, whereas
     * the library's task finishes later, after reaching Google's servers.
     */
    val token: Task<String> get() = Tasks.forResult(synchronized(this) { current ?: make() })

    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null; inbox.clear() }
        return Tasks.forResult(null)
    }

    private fun make() = "fcm-${UUID.randomUUID()}".also { current = it }

    /** The sender's side: false when no device holds this token any more. */
    fun send(token: String, data: Map<String, String>): Boolean = synchronized(this) {
        (token == current).also { if (it) inbox += data }
    }

    /** The sender's check: does a device still hold this token? */
    fun knows(token: String): Boolean = synchronized(this) { token == current }

    /** The data messages waiting for this device, handed on once. */
    fun received(): List<Map<String, String>> = synchronized(this) { inbox.toList().also { inbox.clear() } }

    /** After deleteToken() with auto-init on, Play services makes a new token and hands it to onNewToken. */
    fun renewed(): String? = synchronized(this) { if (autoInit && current == null) make() else null }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

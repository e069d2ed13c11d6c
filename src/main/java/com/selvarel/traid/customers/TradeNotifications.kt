/*
 * Creates the app's notification channels, posts trade alerts into them, and records why a post or
 * a sound preview did not go through. register builds one high-importance channel per entry in
 * channels, and emit, test and diagnostics each call it first so the channel ids they look up
 * exist. emit runs a chain of checks; each failing check stores a reason in the
 * notification-diagnostics preferences through report and returns false, and lastReason later maps
 * that stored text to a short code. A per-key flag in traid_alerts stops the same alert key from
 * posting twice, and the preview field holds the one ringtone currently playing.
 */
package com.selvarel.traid.customers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Apart from preview, all state lives in shared preferences and the system notification manager.
 */
object TradeNotifications {
    // Revision suffix used for non-breakeven customer channel IDs.
    private const val SOUND_REVISION = 3
    /**
     * Preferences file holding the repaired flag that repair sets.
     */
    private const val CHANNEL_REPAIR = "notification-channels"
    /**
     * Each triple is a base channel id ending in -v1, the name shown in system settings, and a raw
     * sound resource name. preview finds its sound by matching customer-$kind-v1 against the first
     * element, so valid kinds are open, win, loss, refund, breakeven_moved and breakeven_hit.
     */
    private val channels = listOf(
        Triple("customer-open-v1", "Trade opened", "trade_open_v2"),
        Triple("customer-win-v1", "Trade won", "trade_win_v2"),
        Triple("customer-loss-v1", "Trade lost", "trade_loss_v2"),
        Triple("customer-refund-v1", "Trade refunded", "trade_refund_v2"),
        Triple("customer-breakeven_moved-v1", "Trade moved to breakeven", "trade_breakeven_moved_v1"),
        Triple("customer-breakeven_hit-v1", "Breakeven hit", "trade_breakeven_hit_v1"),
    )
    /**
     * The ringtone currently sounding from preview, or null; a new preview stops it before
     * replacing it.
     */
    private var preview: Ringtone? = null

    // Breakeven channels keep their base revision; all others use the current revision.
    fun channel(c: Context, kind: String): String =
        if (kind.startsWith("breakeven_")) "customer-$kind-v1"
        else "customer-$kind-v${revision(c)}"

    // Marks the channels as repaired and registers them again.
    fun repair(c: Context) {
        // commit writes synchronously, so the flag is stored before register runs.
        c.getSharedPreferences(CHANNEL_REPAIR, Context.MODE_PRIVATE).edit().putBoolean("repaired", true).commit()
        register(c)
    }

    fun register(c: Context) {
        val m = c.getSystemService(NotificationManager::class.java)
        // No sound is set here, so this channel uses the system default notification sound.
        m.createNotificationChannel(NotificationChannel("cloud_auth_v1", "Sign-in reminders", NotificationManager.IMPORTANCE_DEFAULT))
        // Confirmed cloud-trade deliveries have one distinct sound per outcome.
        channels.forEach { (oldId, name, sound) ->
            val id = oldId.takeIf { "breakeven_" in it } ?: oldId.replace("-v1", "-v$SOUND_REVISION")
            NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Confirmed cloud trade events with a distinct sound"
                enableVibration(true)
                setSound(
                    Uri.parse("android.resource://${c.packageName}/raw/$sound"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }.let(m::createNotificationChannel)
        }
    }

    /**
     * Stores the result with a timestamp and always returns false, which lets each failing check
     * in emit return report(...) directly. apply writes in the background.
     */
    private fun report(c: Context, result: String): Boolean {
        c.getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
            .edit().putString("lastResult", result).putLong("lastAttempt", System.currentTimeMillis()).apply()
        return false
    }

    fun emit(c: Context, a: TradeAlert): Boolean {
        return try {
            register(c)
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
            // versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return report(c, "Android notification permission denied")
            if (!NotificationManagerCompat.from(c).areNotificationsEnabled())
                return report(c, "Android app notifications blocked")
            val system = c.getSystemService(NotificationManager::class.java)
            val channel = system.getNotificationChannel(a.channel)
                ?: return report(c, "Notification channel missing")
            // A user can switch off a single channel, which sets IMPORTANCE_NONE; a post to it
            // would show nothing.
            if (channel.importance == NotificationManager.IMPORTANCE_NONE)
                return report(c, "Trade notification channel blocked")
            val p = c.getSharedPreferences("traid_alerts", Context.MODE_PRIVATE)
            // Once a key has posted, any later call with the same key stops here. The flag is
            // written only after notify returns.
            if (p.getBoolean(a.key, false))
                return report(c, "Duplicate event suppressed")
            // Using key.hashCode() as the request code stops different keys from sharing one
            // PendingIntent. mode is real only for keys starting cloud:real: or cloud-auth:real:,
            // and journal is true for any cloud: key, so cloud:demo:42 gives demo with journal
            // true.
            val open = PendingIntent.getActivity(c, a.key.hashCode(),
                Intent(c, CustomerActivity::class.java)
                    .putExtra("mode", if (a.key.startsWith("cloud:real:") || a.key.startsWith("cloud-auth:real:")) "real" else "demo")
                    .putExtra("journal", a.key.startsWith("cloud:")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // This version appears on the lock screen in place of the private one, so no trade
            // details show there.
            val publicVersion = NotificationCompat.Builder(c, a.channel)
                .setSmallIcon(R.drawable.notification_mark)
                .setContentTitle("SELVAREL TRAID")
                .setContentText("Open SELVAREL to view trade activity")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build()
            val builder = NotificationCompat.Builder(c, a.channel)
                .setSmallIcon(R.drawable.notification_mark)
                .setContentTitle(a.title).setContentText(a.details.lineSequence().first())
                .setStyle(NotificationCompat.BigTextStyle().bigText(a.details))
                .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
            // The share button is optional: if building its intent throws, runCatching drops only
            // the button and the notification still posts.
            runCatching {
                // Adding 1 to the request code keeps this PendingIntent separate from the open
                // intent for the same key.
                val send = PendingIntent.getActivity(c, a.key.hashCode() + 1,
                    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, a.share), "Share trade details")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                builder.addAction(0, "Share", send)
            }
            // The tag is the alert key and the id is always 0; isVisible, clear and the test check
            // below find notifications by this tag.
            NotificationManagerCompat.from(c).notify(a.key, 0, builder.build())
            // commit is synchronous, so an emit with the same key right afterwards already sees
            // the flag.
            p.edit().putBoolean(a.key, true).commit()
            report(c, "Submitted to Android")
            // Only test keys get this follow-up: after 800 ms on the main looper it checks whether
            // the tag is in the active list, stores the outcome and shows a toast.
            if (a.key.startsWith("test:")) Handler(Looper.getMainLooper()).postDelayed({
                val visible = system.activeNotifications.any { it.tag == a.key && it.id == 0 }
                report(c, if (visible) "Test visible in Android notification list" else "Android accepted test but did not display it")
                Toast.makeText(c,
                    if (visible) "Test notification posted. Check the notification panel."
                    else "Android did not display the test. Open Background diagnostics.",
                    Toast.LENGTH_LONG).show()
            }, 800)
            // true means Android accepted the post, not that it was displayed.
            true
        } catch (e: Exception) {
            // Any exception becomes a false result, with the exception class name stored as the
            // reason.
            report(c, "Notification failed: ${e.javaClass.simpleName}")
        }
    }

    fun clear(c: Context) {
        // Cancels only tags starting with cloud: or push-test:, so notifications posted by test
        // (tag test:...) stay, and untagged ones are skipped.
        c.getSystemService(NotificationManager::class.java).activeNotifications
            .filter { it.tag?.startsWith("cloud:") == true || it.tag?.startsWith("push-test:") == true }
            .forEach { c.getSystemService(NotificationManager::class.java).cancel(it.tag, it.id) }
    }

    fun openSettings(c: Context) {
        runCatching {
            // If no activity handles this screen, only a diagnostic reason is stored.
            c.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { report(c, "Android notification settings unavailable") }
    }

    fun openChannel(c: Context, kind: String) {
        runCatching {
            // Opens the settings screen for the id that channel gives; if starting it throws,
            // openSettings is tried instead.
            c.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel(c, kind))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { openSettings(c) }
    }

    fun isVisible(c: Context, key: String): Boolean = runCatching {
        // Matches on tag only, not id; any failure gives false.
        c.getSystemService(NotificationManager::class.java).activeNotifications.any { it.tag == key }
    }.getOrDefault(false)

    /**
     * Maps the stored reason text to a code by substring, so the wording that emit passes to
     * report must keep these phrases. Anything else, including an empty value or Submitted to
     * Android, maps to post_failed.
     */
    fun lastReason(c: Context): String = c.getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
        .getString("lastResult", "").orEmpty().let {
            when {
                it.contains("permission denied", ignoreCase = true) -> "permission_denied"
                it.contains("app notifications blocked", ignoreCase = true) -> "app_blocked"
                it.contains("channel blocked", ignoreCase = true) -> "channel_blocked"
                it.contains("channel missing", ignoreCase = true) -> "channel_missing"
                it.contains("Duplicate", ignoreCase = true) -> "duplicate"
                else -> "post_failed"
            }
        }

    fun preview(c: Context, kind: String) {
        val audio = c.getSystemService(AudioManager::class.java)
        val system = c.getSystemService(NotificationManager::class.java)
        // The sound plays only when the ringer is normal, notification volume is above 0 and Do
        // Not Disturb is fully off; otherwise only a reason is stored.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 || system.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
            report(c, "Sound preview blocked by silent mode, zero notification volume or Do Not Disturb")
            return
        }
        try {
            // For example, refund matches customer-refund-v1 and plays trade_refund_v2. An unknown
            // kind throws an IllegalStateException, which the catch below reports.
            val raw = channels.firstOrNull { it.first == "customer-$kind-v1" }?.third ?: error("Unknown sound")
            // Stops the sound of any earlier preview so that two previews never overlap.
            preview?.stop()
            val ringtone = RingtoneManager.getRingtone(c, Uri.parse("android.resource://${c.packageName}/raw/$raw"))
            preview = ringtone
            if (ringtone == null) error("Sound unavailable")
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            ringtone.play()
            report(c, "Sound preview requested · confirm whether you heard it")
            // Stop only if no newer preview replaced this one.
            Handler(Looper.getMainLooper()).postDelayed({ if (preview === ringtone) { ringtone.stop(); preview = null } }, 4_000)
        } catch (e: Exception) {
            report(c, "Sound preview failed: ${e.javaClass.simpleName}")
        }
    }

    fun diagnostics(c: Context): String {
        // Runs first so that each channel id looked up below exists.
        register(c)
        val system = c.getSystemService(NotificationManager::class.java)
        val audio = c.getSystemService(AudioManager::class.java)
        val last = c.getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
            .getString("lastResult", "none yet")
        // revision returns 3 here, so this takes the current channels branch.
        val voices = if (revision(c) >= 2) "Original sounds · current channels" else "Original sounds · legacy channels"
        val active = system.activeNotifications.size
        val volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        val enabled = if (NotificationManagerCompat.from(c).areNotificationsEnabled()) "permission allowed" else "notifications blocked"
        val states = channels.joinToString("\n") { (oldId, name, _) ->
            val id = oldId.takeIf { "breakeven_" in it } ?: oldId.replace("-v1", "-v$SOUND_REVISION")
            val ch = system.getNotificationChannel(id)!!
            "$name: " + if (ch.importance == NotificationManager.IMPORTANCE_NONE) "BLOCKED" else if (ch.importance >= NotificationManager.IMPORTANCE_DEFAULT && ch.sound != null) "Sound enabled" else "SILENT · enable sound in Android"
        }
        // The same permission test that emit uses.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) "DENIED" else "allowed"
        val ringer = when (audio.ringerMode) { AudioManager.RINGER_MODE_NORMAL -> "normal"; AudioManager.RINGER_MODE_VIBRATE -> "vibrate"; else -> "silent" }
        return "Last notification attempt: $last\nAlert channels: $voices\nActive Android notifications: $active\nNotification volume: $volume/$maxVolume · $enabled\n$states\nRuntime permission: $permission\nRinger mode: $ringer\nDo Not Disturb: ${if (system.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) "off" else "on / restricted"}"
    }

    fun test(c: Context, kind: String = "open") {
        // Unknown kinds fall back to open. Non-breakeven ids get the -v3 suffix, so win targets
        // customer-win-v3.
        val id = when(kind) { "win" -> "customer-win-v1"; "loss" -> "customer-loss-v1"; "refund" -> "customer-refund-v1"; "breakeven_hit" -> "customer-breakeven_hit-v1"; "breakeven_moved" -> "customer-breakeven_moved-v1"; else -> "customer-open-v1" }.let { if (kind.startsWith("breakeven_")) it else it.replace("-v1", "-v$SOUND_REVISION") }
        // The key includes the current time, so each test gets a fresh key and is not suppressed
        // as a duplicate; the test: prefix turns on emit's delayed visibility check.
        val posted = emit(c, TradeAlert("test:$kind:${System.currentTimeMillis()}", id,
            "TRAID · $kind sound test", "Test notification only · no trade was placed",
            "SELVAREL TRAID notification sound test"))
        // emit has already stored the reason; this toast only tells the user where to find it.
        if (!posted) Toast.makeText(c,
            "Test could not post. The reason is shown in Alerts diagnostics.",
            Toast.LENGTH_LONG).show()
    }

    /**
     * Always returns SOUND_REVISION; channel and diagnostics read the revision through here.
     */
    fun revision(c: Context): Int = SOUND_REVISION
}

/*
 * Registers this device for server push alerts by sending the Firebase Messaging token with the
 * signed-in web session cookie, and keeps the results and diagnostic text in a private preferences
 * file. sync gets the token through a callback, then one background worker posts it to
 * /push/register and stores the binding that comes back. clearBinding, repair and enable(false)
 * reset or remove that binding. The mutable fields are guarded by the object's monitor. generation
 * is increased whenever an attempt in flight must be dropped, so its late results are ignored.
 * Receipts for shown notifications are queued in preferences and sent by refresh before it polls
 * /push/status.
 */
package com.selvarel.traid.customers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object PushRegistration {
    private const val ORIGIN = BuildConfig.CUSTOMER_ORIGIN
    /**
     * Every network call made here runs on this one thread, so register, check, test, unregister,
     * receipt and status requests run one after another and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Redirects are not followed, so the cookie header is only sent to ORIGIN. A 3xx response is
     * not successful, so post and refresh turn it into a "Server status" error.
     */
    internal val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * True while a registration from sync or repair is still running. sync will not start another
     * attempt while it is set.
     */
    private var busy = false
    /**
     * Together with lastAttempt, this stops sync from retrying the same session within 60 s.
     * Setting lastAttempt back to 0 lets the next sync run at once.
     */
    private var lastCookie: String? = null
    private var lastAttempt = 0L
    /**
     * remoteBusy and remoteAt limit refresh to one status poll at a time and, unless forced, to
     * one every 4000 ms.
     */
    private var remoteBusy = false
    private var remoteAt = 0L
    /**
     * sync saves this value when an attempt starts, and its callbacks only write results while the
     * value is unchanged. Any increase cancels every older attempt.
     */
    private var generation = 0L

    internal fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("firebase-push", Context.MODE_PRIVATE)
    /**
     * The hex digest means bindingSession and revokedSession store a hash, not the cookie itself.
     * Masking with 0xff prints byte -1 as "ff" instead of a sign-extended value.
     */
    private fun sha(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * Returns the whole name=value pair, with exactly 43 URL-safe characters, as it appears in the
     * header. Null input or no match gives null, which callers treat as signed out.
     */
    internal fun cookie(raw: String?) = raw?.split(';')?.map(String::trim)?.firstOrNull { it.matches(Regex("__Host-selvarel_customer=[A-Za-z0-9_-]{43}")) }
    /**
     * A value stored in this file wins. Otherwise the "enabled" flag in "trade-alerts" is used,
     * and alerts default to on when neither file has one.
     */
    fun enabled(c: Context): Boolean = with(prefs(c)) {
        if (contains("enabled")) return getBoolean("enabled", true)
        return c.getSharedPreferences("trade-alerts", Context.MODE_PRIVATE).let { if (it.contains("enabled")) it.getBoolean("enabled", false) else true }
    }
    /**
     * Synchronized so two threads cannot create different UUIDs on first use. commit writes the id
     * before it is returned.
     */
    @Synchronized private fun deviceId(c: Context): String = with(prefs(c)) {
        getString("deviceId", null) ?: UUID.randomUUID().toString().also { edit().putString("deviceId", it).commit() }
    }

    /**
     * When raw has no valid cookie, lastCookie decides which session is marked revoked. sync then
     * refuses that session until enable(true) or repair removes revokedSession.
     */
    @Synchronized fun clearBinding(c: Context, raw: String? = null) {
        val p = prefs(c)
        val current = cookie(raw) ?: lastCookie
        // Invalidates any registration still in flight so it cannot write a binding back after
        // this clear, and releases busy, which that attempt no longer resets.
        generation++; busy = false
        lastCookie = null
        lastAttempt = 0L
        TradeNotifications.clear(c)
        // The enabled flag and deviceId are kept. If no session is known, any older revokedSession
        // value stays in place.
        p.edit().remove("binding").remove("registeredAt").remove("bindingSession")
            .remove("receipts").remove("testKey").remove("testResult").remove("serverSummary")
            .remove("serverError").putString("registration", "Sign in / refresh alerts to reconnect")
            .apply { current?.let { putString("revokedSession", sha(it)) } }
            .commit()
    }

    /**
     * The cookie is read before any state changes. Enabling removes the revocation and resets the
     * throttle so sync registers at once. Disabling stops auto-init, clears and revokes the
     * binding, deletes the token, then asks the server to unregister.
     */
    fun enable(c: Context, value: Boolean) {
        val appContext = c.applicationContext
        val raw = cookie(CookieManager.getInstance().getCookie(ORIGIN))
        prefs(appContext).edit().putBoolean("enabled", value).commit()
        if (value) {
            prefs(appContext).edit().remove("revokedSession").commit()
            synchronized(this) { lastAttempt = 0L }
            sync(appContext, raw)
        } else {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false)
            clearBinding(appContext, raw)
            FirebaseMessaging.getInstance().deleteToken()
            // The unregister call is only made when signed in. runCatching discards any failure,
            // so a failed unregister leaves nothing in preferences.
            raw?.let { worker.execute { runCatching {
                val id = deviceId(appContext)
                post("/push/unregister", it, JSONObject().put("deviceId", id))
            } } }
        }
    }

    /**
     * Blocks until the reply arrives, so it runs only on worker here. A non-2xx reply throws with
     * the message "Server status N". explain and flushReceipts compare those exact strings. An
     * empty body becomes an empty JSON object.
     */
    private fun post(path: String, raw: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("$ORIGIN$path").header("Cookie", raw)
            .header("Origin", ORIGIN)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use {
            if (!it.isSuccessful) error("Server status ${it.code}")
            JSONObject(it.body?.string() ?: "{}")
        }
    }
    /**
     * The sign-in and enabled checks write their reason to testResult at once. On the worker, a
     * failed /push/check writes its own message and returns before the final write. Otherwise
     * testKey is stored, and refresh later matches it against the server's tests.
     */
    fun test(c: Context, kind: String = "open") {
        val appContext = c.applicationContext
        val raw = cookie(CookieManager.getInstance().getCookie(ORIGIN))
        if (raw == null) { prefs(appContext).edit().putString("testResult", "Sign in to ACME before running a server test. Local tests work offline.").apply(); return }
        if (!enabled(appContext)) { prefs(appContext).edit().putString("testResult", "Alerts are disabled. Tap Repair / enable.").apply(); return }
        prefs(appContext).edit().putString("testResult", "Checking Firebase device registration…").apply()
        worker.execute { val result = try {
            val id = deviceId(appContext)
            val check = post("/push/check", raw, JSONObject().put("deviceId", id))
            if (!validationPassed(check)) {
                prefs(appContext).edit().putString("testResult", "Device check: ${check.optString("error", "NOT_REGISTERED")}. Tap Repair, then test again.").apply()
                return@execute
            }
            val response = post("/push/test", raw, JSONObject().put("deviceId", id).put("kind", kind))
            // getString throws when "key" is missing. The catch turns that into the generic
            // failure text through explain.
            prefs(appContext).edit().putString("testKey", response.getString("key")).putLong("testStarted", System.currentTimeMillis()).apply()
            if (response.optBoolean("configured")) "Test queued · waiting for Firebase and phone receipt…" else "Server Firebase credentials missing."
        } catch (e: Exception) {
            explain(e)
        }
        prefs(appContext).edit().putString("testResult", result).apply() }
    }
    /**
     * Only the status messages thrown by post are mapped. For example, 401 asks the user to sign
     * in again. Any other exception, including JSON errors, gets the text with the class name.
     */
    internal fun explain(e: Exception): String = when (e.message) {
        "Server status 401" -> "ACME sign-in expired. Sign in again, then Repair."
        "Server status 403" -> "Account access / approval required."
        "Server status 429" -> "Too many requests. Wait one minute."
        "Server status 503" -> "Cloud alert service unavailable."
        else -> "Alert connection failed (${e.javaClass.simpleName}). Check internet and retry."
    }

    /**
     * Refuses while busy. Otherwise it increases generation to drop any pending sync result, marks
     * itself busy, forces alerts on and removes the revocation, then runs the server check on the
     * worker.
     */
    fun repair(c: Context) {
        val appContext = c.applicationContext
        val raw = cookie(CookieManager.getInstance().getCookie(ORIGIN))
        if (raw == null) { Toast.makeText(c, "Sign in before repairing alerts", Toast.LENGTH_LONG).show(); return }
        synchronized(this) { if (busy) { Toast.makeText(c, "Alert registration is in progress. Try repair again shortly.", Toast.LENGTH_LONG).show(); return }; generation++; busy = true; lastAttempt = 0L; lastCookie = null
            prefs(appContext).edit().putBoolean("enabled", true).remove("revokedSession").putString("registration", "Refreshing Firebase device registration…").commit() }
        worker.execute { repairCheck(raw, appContext) }
    }

    /**
     * The check reply decides whether the token is deleted first so Firebase issues a new one.
     * busy and lastCookie are reset on the main thread before sync, because sync returns at once
     * while busy or while throttled.
     */
    private fun repairCheck(raw: String, c: Context) {
        try {
            val body = JSONObject().put("deviceId", deviceId(c))
            val check = post("/push/check", raw, body)
            main.post {
                synchronized(this) { busy = false; lastAttempt = 0L; lastCookie = null }
                try {
                    val messaging = FirebaseMessaging.getInstance()
                    messaging.setAutoInitEnabled(true)
                    when {
                        // The cookie header is read again here, since the session may have changed
                        // while the check was running. sync extracts the cookie itself.
                        !requiresNewToken(check) -> sync(c, CookieManager.getInstance().getCookie(ORIGIN))
                        else -> messaging.deleteToken().addOnCompleteListener { task ->
                            if (task.isSuccessful) sync(c, CookieManager.getInstance().getCookie(ORIGIN))
                            else prefs(c).edit().putString("registration", "Expired token could not be renewed. Check Google Play services / network and Repair again.").apply()
                        }
                    }
                } catch (_: Exception) { prefs(c).edit().putString("registration", "Firebase unavailable. Check Google Play services.").apply() }
            }
        } catch (e: Exception) { synchronized(this) { busy = false }; prefs(c).edit().putString("registration", explain(e)).apply() }
    }

    /**
     * Returns early when alerts or notifications are off, when signed out or revoked, while busy,
     * or when the same session was tried under 60 s ago. With an attempt at t=0, a call at 59 999
     * ms is skipped and one at 60 000 ms runs.
     */
    @Synchronized fun sync(c: Context, raw: String?) {
        val appContext = c.applicationContext
        if (!enabled(appContext) || !NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return
        TradeNotifications.register(appContext)
        val session = cookie(raw) ?: return
        /* a revoked session never re-registers; another account drops the old binding first */
        if (prefs(appContext).getString("revokedSession", null) == sha(session)) return
        val owner = prefs(appContext).getString("bindingSession", null)
        // With null raw, clearBinding revokes whichever session lastCookie holds. It also releases
        // busy and increases generation before this attempt starts.
        if (owner != null && owner != sha(session)) clearBinding(appContext, null)
        val now = System.currentTimeMillis()
        // && binds tighter than ||, so busy alone blocks, while the 60 s throttle applies only to
        // the same session.
        if (busy || session == lastCookie && now - lastAttempt < 60_000) return
        if (lastCookie != session) generation++
        lastCookie = session; lastAttempt = now; busy = true
        val attempt = generation
        prefs(appContext).edit().putString("registration", "Registering device…").apply()
        // After 30 s, a still-busy attempt is abandoned. Increasing generation makes any late
        // token or server reply be ignored.
        main.postDelayed({ synchronized(this) {
            if (attempt == generation && busy) { generation++; busy = false; lastAttempt = 0L
                prefs(appContext).edit().putString("registration", "Registration timed out. Check internet / Google Play services, then Repair.").apply() }
        } }, 30_000)
        try {
            val firebase = FirebaseMessaging.getInstance()
            firebase.setAutoInitEnabled(true)
            // Play services task listeners run on the main thread by default, so the blocking
            // request is passed to worker.
            firebase.token.addOnSuccessListener { token ->
            worker.execute {
                try {
                    synchronized(this) {
                        // Checked again on the worker, because a newer attempt or a disable may
                        // have come in while waiting for the token.
                        if (attempt != generation || !enabled(appContext)) return@execute
                    }
                    val body = JSONObject().put("deviceId", deviceId(appContext)).put("token", token)
                        .put("channelRevision", TradeNotifications.revision(appContext))
                        .put("breakevenAlerts", true).put("directAlerts", true)
                    val response = post("/push/register", session, body); val binding = response.getString("binding")
                    // Accepts only 36 lowercase hex digits and hyphens. Anything else throws
                    // IllegalArgumentException, which explain reports as a generic connection
                    // failure.
                    require(binding.matches(Regex("[0-9a-f-]{36}")))
                    /* keep the binding only if no newer attempt started and alerts are still enabled */
                    synchronized(this) { if (attempt == generation && enabled(appContext)) prefs(appContext).edit().putString("binding", binding).putString("bindingSession", sha(session)).putLong("registeredAt", System.currentTimeMillis()).putString("registration", if (response.optBoolean("configured")) "Device registered · server Firebase key present" else "Device registered · server Firebase key missing").commit() }
                } catch (e: Exception) { synchronized(this) { if (attempt == generation) prefs(appContext).edit().putString("registration", explain(e)).apply() } } finally { synchronized(this) { if (attempt == generation) busy = false } }
            }
            }.addOnFailureListener {
                // Only the attempt that is still current may release busy and report the failure.
                synchronized(this) {
                    if (attempt == generation) busy = false
                    if (attempt == generation) prefs(appContext).edit().putString("registration", "Firebase unavailable · check network / Google Play services").apply()
                }
            }
        } catch (_: Exception) { if (attempt == generation) { busy = false
            prefs(appContext).edit().putString("registration", "Firebase initialization failed. Check Google Play services / app update.").apply() } }
    }

    /**
     * Resets the throttle, then runs sync on the main looper with the current cookie header.
     */
    fun tokenChanged(c: Context) { synchronized(this) { lastAttempt = 0L }; main.post {
        val raw = CookieManager.getInstance().getCookie(ORIGIN)
        sync(c.applicationContext, raw)
    } }
    /**
     * Null never matches, and matching also fails while alerts are disabled.
     */
    fun matches(c: Context, binding: String?) = enabled(c) && binding != null && binding == prefs(c).getString("binding", null)
    /**
     * A missing "error" counts as null. For example, {"registered":true,"error":""} passes, while
     * a missing "registered" fails.
     */
    internal fun validationPassed(check: JSONObject) = check.optBoolean("registered") && (check.isNull("error") || check.optString("error").isBlank())
    /**
     * Only these two codes force a token deletion. Any other check result re-syncs with the
     * existing token.
     */
    internal fun requiresNewToken(check: JSONObject) = check.optString("error") in listOf("FCM_UNREGISTERED", "DEVICE_NOT_REGISTERED")
    /**
     * A missing or unknown state is reported as queued.
     */
    internal fun testState(t: JSONObject) = when (t.optString("state")) {
        "accepted" -> "Firebase accepted. Phone display not confirmed yet. Check notification shade, connection and battery restrictions."
        "submitted" -> "Phone received the test and submitted it to Android. Display not confirmed yet."
        "displayed" -> "PASS · Android notification posted on this phone. Check sound / DND below."
        "blocked" -> "RECEIVED BUT BLOCKED · ${t.optString("reason")}"
        "retrying", "failed" -> "DELIVERY FAILED / RETRYING · ${t.optString("error")}"
        else -> "Queued · waiting for server sender."
    }
    /**
     * Signed-out calls return before the throttle is touched. Receipts are flushed before the
     * status request, so the server counts them when it builds its reply.
     */
    fun refresh(c: Context, force: Boolean = false) { val app = c.applicationContext; val raw = cookie(CookieManager.getInstance().getCookie(ORIGIN)) ?: return
        synchronized(this) { if (remoteBusy || !force && System.currentTimeMillis() - remoteAt < 4000) return; remoteBusy = true; remoteAt = System.currentTimeMillis() }
        worker.execute { try {
            flushReceipts(app, raw)
            val request = Request.Builder().url("$ORIGIN/push/status").header("Cookie", raw).header("Cache-Control", "no-store").build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Server status ${response.code}")
                val status = JSONObject(response.body?.string() ?: "{}")
                val local = prefs(app).getString("testKey", null)
                // serverError is set to an empty string on success, so the diagnostics drop the
                // last error.
                prefs(app).edit().putLong("serverChecked", System.currentTimeMillis()).putString("serverError", "").putString("serverSummary", "Firebase credentials: ${if (status.optBoolean("configured")) "configured" else "MISSING"}\nRegistered devices: ${status.optInt("devices")}\nQueued alerts: ${status.optInt("queued")}").apply()
                val tests = status.optJSONArray("tests") ?: JSONArray()
                // Only the test whose key matches the stored testKey updates testResult. A null
                // testKey matches nothing. A receipt queued here is sent on the next refresh.
                for (i in 0 until tests.length()) { val t = tests.getJSONObject(i); if (t.optString("key") == local) {
                    /* a test notification still visible on this phone is reported as displayed */
                    if (t.optString("state") in listOf("accepted", "submitted") && TradeNotifications.isVisible(app, local.orEmpty())) queueReceipt(app, local.orEmpty(), true, false)
                    prefs(app).edit().putString("testResult", testState(t)).apply() } }
            }
        } catch (e: Exception) { prefs(app).edit().putString("serverError", explain(e)).apply() } finally { synchronized(this) { remoteBusy = false } } }
    }
    /**
     * Needs a stored binding. An earlier receipt with the same key is replaced, so each key has
     * one entry. The state is displayed when confirmed or still visible, submitted when posted,
     * and blocked otherwise, with the last reason.
     */
    @Synchronized private fun queueReceipt(c: Context, key: String, posted: Boolean, confirmed: Boolean = false) {
        val binding = prefs(c).getString("binding", null) ?: return
        val old = runCatching { JSONArray(prefs(c).getString("receipts", "[]")) }.getOrElse { JSONArray() }
        val clean = JSONArray(); for (i in 0 until old.length()) if (old.getJSONObject(i).optString("key") != key) clean.put(old.getJSONObject(i))
        /* a notification still listed as active counts as displayed */
        val state = if (confirmed || posted && TradeNotifications.isVisible(c, key)) "displayed" else if (posted) "submitted" else "blocked"
        clean.put(JSONObject().put("deviceId", deviceId(c)).put("binding", binding).put("key", key).put("state", state).put("reason", if (posted) "" else TradeNotifications.lastReason(c)))
        // Drops the oldest entries first. 101 receipts lose index 0 only.
        while (clean.length() > 100) clean.remove(0)
        prefs(c).edit().putString("receipts", clean.toString()).commit()
    }
    /**
     * The queue is copied and emptied under the lock, but the posts run outside it, so
     * queueReceipt is not blocked by network calls. Receipts for another binding are discarded.
     * Replies of 400 or 404 drop a receipt, while any other failure keeps it for retry.
     */
    private fun flushReceipts(c: Context, raw: String) {
        val queued = synchronized(this) {
            val old = runCatching { JSONArray(prefs(c).getString("receipts", "[]")) }.getOrElse { JSONArray() }
            prefs(c).edit().putString("receipts", "[]").commit()
            old
        }
        val retry = JSONArray()
        for (i in 0 until queued.length()) {
            val receipt = queued.getJSONObject(i)
            if (receipt.optString("binding") != prefs(c).getString("binding", null)) continue
            try { post("/push/receipt", raw, receipt) } catch (e: Exception) {
                if (e.message !in listOf("Server status 400", "Server status 404")) retry.put(receipt)
            }
        }
        /* merge failures without deleting receipts queued concurrently during transport */
        synchronized(this) {
            // Retries come before receipts added during the posts. Trimming from the front
            // therefore drops the oldest retries first when there are more than 100.
            val added = runCatching { JSONArray(prefs(c).getString("receipts", "[]")) }.getOrElse { JSONArray() }
            for (i in 0 until added.length()) retry.put(added.getJSONObject(i))
            while (retry.length() > 100) retry.remove(0)
            prefs(c).edit().putString("receipts", retry.toString()).commit()
        }
    }
    /**
     * Records the receive time and display text, then queues the receipt.
     */
    fun delivered(c: Context, key: String, posted: Boolean, confirmed: Boolean = false) { received(c, posted); queueReceipt(c, key, posted, confirmed) }
    /**
     * A missing Play services package counts as not enabled. The server part shows only what the
     * last refresh and test stored.
     */
    fun serverDiagnostics(c: Context) = with(prefs(c)) {
        val checked = getLong("serverChecked", 0L)
        val gms = runCatching { c.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled }.getOrDefault(false)
        "Google Play services: ${if (gms) "installed / enabled" else "MISSING / DISABLED"}\nServer checked: ${if (checked > 0) Date(checked) else "not yet"}\n${getString("serverError", "")}\n${getString("serverSummary", "")}\n\nSERVER TEST\n${getString("testResult", "Not run yet")}"
    }
    /**
     * Builds local status text from stored values only, with no network call.
     */
    fun diagnostics(c: Context) = with(prefs(c)) {
        val last = getLong("lastReceived", 0L)
        "Firebase push: ${if (enabled(c)) "enabled" else "disabled"}\nDevice bound: ${if (contains("binding")) "yes" else "no"}\n${getString("registration", "Sign in and enable alerts")}\nLast received: ${if (last > 0) Date(last) else "none yet"}\nLast display: ${getString("lastDisplay", "none yet")}\nAndroid can display background notifications without running the app callback.\nProvider acceptance is not a delivery receipt."
    }
    /**
     * Rejects the tap, writing nothing, unless the binding matches, the key is at most 350
     * characters with a known prefix, and mode is "real" or "demo". On success it marks the key in
     * "traid_alerts", flags cloud keys for the journal and queues a confirmed displayed receipt.
     */
    fun handleNotificationTap(c: Context, intent: Intent): Boolean {
        if (!matches(c, intent.getStringExtra("binding"))) return false
        val key = intent.getStringExtra("key")?.takeIf { it.length <= 350 && (it.startsWith("cloud:") || it.startsWith("push-test:")) } ?: return false
        val mode = intent.getStringExtra("mode")?.takeIf { it == "real" || it == "demo" } ?: return false
        c.getSharedPreferences("traid_alerts", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit()
        intent.putExtra("mode", mode).putExtra("journal", key.startsWith("cloud:"))
        delivered(c, key, true, true)
        prefs(c).edit().putString("lastDisplay", "opened Android notification").apply()
        return true
    }
    /**
     * commit writes the time before the caller goes on, and queueReceipt follows right after when
     * called from delivered.
     */
    fun received(c: Context, posted: Boolean) {
        prefs(c).edit().putLong("lastReceived", System.currentTimeMillis())
            .putString("lastDisplay", if (posted) "submitted to Android · see active notifications below" else "blocked / duplicate · check channel status").commit()
    }
}

/*
 * Stand-ins for the SELVAREL customer server (the push calls and /stocks/alerts) and the update
 * host (client.json and the APKs under /stocks/download/): small working replacements that keep
 * their state in memory. The app reaches them through JVM settings alone: this server is the HTTPS
 * proxy, and its certificate, made at start for the hosts the code names, is in the trust store.
 */
package com.selvarel.traid.customers.host

import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object Cloud {
    class Device(val token: String, val binding: String, val session: String)
    class Test(var state: String = "queued", var reason: String = "", var error: String = "")

    val devices = mutableMapOf<String, Device>()
    val tests = linkedMapOf<String, Test>()
    /** Research alerts for /stocks/alerts: {id, kind, title, body}. */
    val alerts = mutableListOf<JSONObject>()
    /** Sessions that the site has signed out; their calls answer 401. */
    val expired = mutableSetOf<String>()
    /** The release the update host offers, built with the tests from stubs/host/update. */
    val release = File("target/update/selvarel-update.apk")
    var releaseJson: (JSONObject) -> JSONObject = { it }

    private val session = Regex("__Host-selvarel_customer=([A-Za-z0-9_-]{43})")
    private val server = MockWebServer()

    /** Starts once per JVM, before the app's first request. */
    @Synchronized
    fun start() {
        if (System.getProperty("https.proxyHost") != null) return
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("customer-origin.example")
            .addSubjectAlternativeName("updates.example").build()
        val store = File.createTempFile("selvarel-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", certificate.certificate)
            store.outputStream().use { store(it, "stand-in".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.protocols = listOf(Protocol.HTTP_1_1)
        // With tunnelProxy set, the server first reads a plain CONNECT, and peek()'s
        // UPGRADE_TO_SSL_AT_END then switches that same connection to TLS with the certificate for
        // both host names. Unlike a real proxy, which would tunnel bytes through, this one server
        // ends the TLS session itself and answers as both origins.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(Cloud) {
                if (request.method == "CONNECT") return peek()
                runCatching {
                    // Any host other than updates.example gets the customer routes. Any exception
                    // in a handler, such as a missing JSON field, becomes a bare 400.
                    if (request.getHeader("Host") == "updates.example") updates(request) else customer(request)
                }.getOrElse { MockResponse().setResponseCode(400) }
            }
        }
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @Synchronized
    fun reset() {
        devices.clear(); tests.clear(); alerts.clear(); expired.clear()
        releaseJson = { it }
    }

    /** What the release archive holds: its package name, versionCode and versionName. */
    fun badging(): List<String> {
        val badging = ProcessBuilder("aapt", "dump", "badging", release.path).start().inputStream.bufferedReader().readText()
        return Regex("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']+)'").find(badging)!!.groupValues
    }

    private fun json(body: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun customer(request: RecordedRequest): MockResponse {
        val owner = request.getHeader("Cookie")?.let { session.find(it)?.groupValues?.get(1) }
            ?.takeIf { it !in expired } ?: return json(JSONObject().put("error", "SIGN_IN"), 401)
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8()) else JSONObject()
        val id = body.optString("deviceId")
        return when (request.path) {
            "/push/register" -> {
                val binding = UUID.randomUUID().toString()
                devices[id] = Device(body.getString("token"), binding, owner)
                json(JSONObject().put("binding", binding).put("configured", true))
            }
            "/push/check" -> {
                val device = devices[id]
                val error = when {
                    device == null -> "DEVICE_NOT_REGISTERED"
                    !FirebaseMessaging.getInstance().knows(device.token) -> "FCM_UNREGISTERED"
                    else -> null
                }
                json(JSONObject().put("registered", error == null).put("error", error ?: JSONObject.NULL))
            }
            "/push/test" -> {
                val device = devices[id] ?: return json(JSONObject().put("error", "DEVICE_NOT_REGISTERED"), 404)
                val key = "push-test:${UUID.randomUUID()}"
                val test = Test().also { tests[key] = it }
                val message = mapOf("binding" to device.binding, "kind" to body.optString("kind", "open"), "mode" to "demo",
                    "key" to key, "title" to "SELVAREL server test", "body" to "Server push test · no trade was placed")
                if (FirebaseMessaging.getInstance().send(device.token, message)) test.state = "accepted"
                else { test.state = "failed"; test.error = "UNREGISTERED" }
                json(JSONObject().put("key", key).put("configured", true))
            }
            "/push/receipt" -> {
                val test = tests[body.optString("key")] ?: return json(JSONObject().put("error", "UNKNOWN_KEY"), 404)
                test.state = body.getString("state"); test.reason = body.optString("reason")
                json(JSONObject().put("ok", true))
            }
            "/push/status" -> json(JSONObject().put("configured", true).put("devices", devices.size)
                .put("queued", tests.values.count { it.state == "queued" })
                .put("tests", JSONArray(tests.map { (key, t) ->
                    JSONObject().put("key", key).put("state", t.state).put("reason", t.reason).put("error", t.error)
                })))
            "/push/unregister" -> { devices.remove(id); json(JSONObject().put("ok", true)) }
            "/stocks/alerts" -> json(JSONArray(alerts))
            else -> json(JSONObject().put("error", "NOT_FOUND"), 404)
        }
    }

    private fun updates(request: RecordedRequest): MockResponse {
        val apk = release.readBytes()
        val name = "/stocks/download/${release.name}"
        return when (request.path) {
            "/stocks/releases/client.json" -> {
                val (_, packageName, versionCode, versionName) = badging()
                json(releaseJson(JSONObject().put("packageName", packageName)
                    .put("versionCode", versionCode.toLong()).put("versionName", versionName)
                    .put("url", "https://updates.example$name")
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })))
            }
            name -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
            else -> json(JSONObject().put("error", "NOT_FOUND"), 404)
        }
    }
}

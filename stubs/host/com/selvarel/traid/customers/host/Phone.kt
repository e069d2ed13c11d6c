/*
 * What Android, Google Play services and the user do around the app in a Robolectric run: the
 * launcher start, the sign-in on the customer site, the permission answer and push delivery.
 */
package com.selvarel.traid.customers.host

import android.Manifest
import android.app.Activity
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selvarel.traid.customers.BuildConfig
import com.selvarel.traid.customers.CustomerActivity
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.jar.JarFile
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

object Phone {
    // The stand-ins' proxy and trust settings must be in place before the app builds its first client.
    init { Cloud.start() }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that the manifest names as the launcher. */
    fun launch(intent: Intent? = null): CustomerActivity {
        // A new test is a new app process: FileProvider's static cache of another test's folders goes.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(CustomerActivity::class.java, start).setup().get()
    }

    fun web(activity: Activity): WebView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun bridge(activity: CustomerActivity) = shadowOf(web(activity)).getJavascriptInterface("SelvarelApp") as CustomerActivity.Bridge

    /** The user allows notifications when Android asks. */
    fun allowNotifications() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The customer site signs in: it sets the session cookie, then the page finishes loading. */
    fun signIn(activity: CustomerActivity): String {
        val session = Base64.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        CookieManager.getInstance().setCookie(BuildConfig.CUSTOMER_ORIGIN, "__Host-selvarel_customer=$session; Secure; Path=/")
        val web = web(activity)
        // No page is loaded. Only the client's onPageFinished runs, with the origin as its URL,
        // whereas a real sign-in would get the cookie from the site's response.
        shadowOf(web).webViewClient.onPageFinished(web, BuildConfig.CUSTOMER_ORIGIN)
        return session
    }

    /** Google Play services: a renewed token and the queued data messages reach the app's messaging service. */
    fun deliver() {
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(found.serviceInfo.name) as Class<out Service>
        val service = Robolectric.buildService(type).create().get() as FirebaseMessagingService
        val messaging = FirebaseMessaging.getInstance()
        // A renewed token reaches onNewToken before any queued message is handed on. Both run on
        // the caller's thread, whereas the library calls these on a background thread.
        messaging.renewed()?.let(service::onNewToken)
        messaging.received().forEach { service.onMessageReceived(RemoteMessage(it)) }
    }

    /**
     * Android's package manager, where Robolectric's cannot read them: the installed app carries the
     * signer of the release key that the build signs with, and the downloaded archive what it holds.
     */
    fun knowPackages() {
        val packages = shadowOf(app.packageManager)
        val key = KeyStore.getInstance("PKCS12").apply { File("target/update/release.p12").inputStream().use { load(it, "selvarel".toCharArray()) } }
        fun signedBy(signers: List<Signature>) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(listOf(Signature(key.getCertificate("release").encoded)))
        val signers = JarFile(Cloud.release).use { jar ->
            val block = jar.entries().toList().single { it.name.startsWith("META-INF/") && it.name.endsWith(".RSA") }
            jar.getInputStream(block).use { CertificateFactory.getInstance("X.509").generateCertificates(it) }.map { Signature(it.encoded) }
        }
        val (_, name, code) = Cloud.badging()
        // Only this one path is known. Its answer is built from the release archive, not read from
        // the file the app wrote there, so a changed download still reports the release's name,
        // version and signers.
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/download.tmp").absolutePath, PackageInfo().apply {
            packageName = name; longVersionCode = code.toLong(); signingInfo = signedBy(signers)
        })
    }

    /** Android's JobScheduler starts the job service: true when the job asks to be rescheduled, null when it had no work. */
    fun runJob(type: Class<out JobService>): Boolean? {
        val service = Robolectric.buildService(type).create().get()
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // allocateInstance skips every constructor, so every field of these parameters is zero or
        // null. Android's JobScheduler instead passes the job's id and extras.
        if (!service.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters)) return null
        settle { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    /** Runs the main looper in step with the clock, letting the app's worker threads answer, until done() holds (10 s at most). */
    fun settle(done: () -> Boolean = { false }) {
        // The limit is wall-clock time. If done() never holds, the loop uses the full ten seconds
        // and returns with no error.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** Every text view on screen below the view, buttons included. */
    fun views(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(view: View) = views(view).map { it.text.toString() }

    /** What the dialog on top shows. */
    fun screen(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The user taps the control with this label in the dialog on top. */
    fun tap(label: String) = views(screen()).single { it.text == label }.performClick()

    /** The user taps a link in the page: true when the app keeps the WebView from loading it. */
    fun follow(activity: Activity, url: String): Boolean {
        val web = web(activity)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)
    }
}

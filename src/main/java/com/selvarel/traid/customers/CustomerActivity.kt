/*
 * Hosts the customer site in one WebView and decides, link by link, whether a URL loads in place,
 * opens the stocks activity, opens outside or is dropped. Launch intents and new intents both pass
 * through open(). It first hands any notification tap to PushRegistration, then loads an accepted
 * handoff link. The JavaScript bridge forwards page calls to the UI thread for the alert center,
 * the updates dialog and printing. A notification-permission request stores one pending action in
 * permissionAction, and the permission result runs it and clears it.
 */
package com.selvarel.traid.customers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The launcher: the customer site in a WebView, with a bridge for the alert center, the cloud
 * updates dialog and the allocation print.
 */
class CustomerActivity : Activity() {
    /**
     * Set in onCreate. open() and openAlertSignIn() read it, so neither may run before onCreate.
     */
    private lateinit var web: WebView
    private val print = AllocationPrint(this)
    /**
     * Holds a single pending callback, so a second request made before Android answers replaces
     * the first.
     */
    private var permissionAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView's own load, so only URLs for which allowed()
            // returns true load here.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !allowed(request.url)
            // Each page load hands the sign-in cookie on, so a fresh sign-in registers for alerts.
            override fun onPageFinished(view: WebView, url: String) =
                AlertSession.sync(this@CustomerActivity, CookieManager.getInstance().getCookie(BuildConfig.CUSTOMER_ORIGIN))
        }
        // Pages reach the bridge as SelvarelApp. Each bridge method hops to the UI thread because
        // JavaScript interface calls do not arrive on it.
        web.addJavascriptInterface(Bridge(), "SelvarelApp")
        setContentView(web)
        // A launch by a handoff link has already loaded that link, so the origin is loaded only
        // otherwise.
        if (!open(intent)) web.loadUrl(BuildConfig.CUSTOMER_ORIGIN)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current. The result of open is ignored, so an intent that is
        // not a handoff leaves the current page as it is.
        setIntent(intent)
        open(intent)
    }

    /**
     * Hands a notification tap to PushRegistration and loads a Deriv handoff link; true when a page
     * was loaded.
     */
    private fun open(intent: Intent): Boolean {
        PushRegistration.handleNotificationTap(this, intent)
        val uri = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW && ConnectionNavigation.isMobileHandoff(it, BuildConfig.CUSTOMER_ORIGIN) } ?: return false
        web.loadUrl(uri.toString())
        return true
    }

    /**
     * Pages of the origin load in place and stocks pages open the stocks space; the Deriv home and
     * referral open outside, and anything else is not loaded.
     */
    private fun allowed(uri: Uri): Boolean {
        // Order matters because a stocks page of the origin also passes the same-origin test, so
        // the stocks branch must come first. For example, the origin's /stocks/portfolio starts
        // InvestmentActivity and returns false, while the origin's /account returns true and loads
        // in place.
        when {
            StockNavigation.internal(uri, BuildConfig.CUSTOMER_ORIGIN) -> startActivity(Intent(this, InvestmentActivity::class.java).setData(uri))
            // The authority comparison includes any port. Plain http on the same host falls
            // through to false.
            uri.scheme == "https" && uri.encodedAuthority == Uri.parse(BuildConfig.CUSTOMER_ORIGIN).encodedAuthority -> return true
            ConnectionNavigation.isDerivHome(uri) || ConnectionNavigation.isSelvarelReferral(uri) -> startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        return false
    }

    /**
     * Runs the action at once when notifications are allowed, else once Android has answered the
     * permission request.
     */
    internal fun requestAlertPermission(action: () -> Unit) {
        // Below API 33 there is no runtime notification permission, so the action runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return action()
        permissionAction = action
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ALERT_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The action runs whatever the grant result was, so it must check the permission itself.
        // Clearing the field before invoking lets the action store a new pending action.
        if (requestCode == ALERT_PERMISSION) permissionAction?.also { permissionAction = null }?.invoke()
    }

    internal fun openAlertSignIn() = web.loadUrl(BuildConfig.CUSTOMER_ORIGIN)

    inner class Bridge {
        @JavascriptInterface fun alertCenter() = runOnUiThread { showAlertCenter() }
        @JavascriptInterface fun cloudUpdates() = runOnUiThread { showCloudUpdates() }
        @JavascriptInterface fun printAllocation(html: String) = runOnUiThread { print.start(html) }
    }

    internal companion object {
        /**
         * InvestmentActivity uses the same request code for its own permission requests.
         */
        const val ALERT_PERMISSION = 33
    }
}

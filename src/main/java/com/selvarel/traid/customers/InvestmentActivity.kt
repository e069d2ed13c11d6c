/*
 * Shows the origin's stocks pages in their own WebView. Stock URLs load in place, known outside
 * sites open in another app through ACTION_VIEW, and every other URL is dropped, the origin's own
 * non-stock pages included. On creation it runs StockNotifications.migrate before loading the
 * start page. Each resume gives StockUpdate a chance to continue a pending install. The
 * SelvarelStocks bridge starts the update flow and turns research alerts on or off, asking for
 * notification permission first when it is missing.
 */
package com.selvarel.traid.customers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The stocks space: the origin's /stocks/ pages in a WebView, with a bridge for the app update and
 * the background research alerts.
 */
class InvestmentActivity : Activity() {
    private var permissionAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // StocksTest shows the migration takes effect on the first open only; a later open keeps
        // channels registered since then.
        StockNotifications.migrate(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (StockNavigation.internal(request.url, BuildConfig.CUSTOMER_ORIGIN)) return false
                if (StockNavigation.external(request.url)) startActivity(Intent(Intent.ACTION_VIEW, request.url))
                // The load is blocked whether or not an outside app was started, so nothing off
                // the stocks pages loads here.
                return true
            }
        }
        web.addJavascriptInterface(Bridge(), "SelvarelStocks")
        setContentView(web)
        // Falls back to the origin's /stocks/ when the intent has no data or its data is not a
        // stock URL.
        web.loadUrl(intent.data?.takeIf { StockNavigation.internal(it, BuildConfig.CUSTOMER_ORIGIN) }?.toString() ?: "${BuildConfig.CUSTOMER_ORIGIN}/stocks/")
    }

    override fun onResume() {
        super.onResume()
        StockUpdate.resume(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Runs the stored action whatever was granted, clearing the field before it runs.
        if (requestCode == CustomerActivity.ALERT_PERMISSION) permissionAction?.also { permissionAction = null }?.invoke()
    }

    inner class Bridge {
        @JavascriptInterface fun update() = runOnUiThread { StockUpdate.start(this@InvestmentActivity) }

        // Research alerts are enabled once Android has answered the notification permission request.
        @JavascriptInterface fun researchAlerts(enabled: Boolean) = runOnUiThread {
            val activity = this@InvestmentActivity
            when {
                !enabled -> ResearchBackground.stop(activity)
                StockNotifications.permitted(activity) -> ResearchBackground.enable(activity)
                else -> {
                    // The enabling action runs after Android answers, even when the permission is
                    // denied.
                    permissionAction = { ResearchBackground.enable(activity) }
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CustomerActivity.ALERT_PERMISSION)
                }
            }
        }
    }
}

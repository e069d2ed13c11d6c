/*
 * Prints an HTML allocation notice by rendering it in an off-screen WebView and handing that
 * view's print adapter to the system print service. The page loads from memory with scripts, file
 * and content access turned off, and every subresource request gets an empty body. Once the page
 * finishes loading, a wrapping adapter forwards each print callback and destroys the view when the
 * job ends. The document field holds the view during a job, so only one print can run at a time.
 */
package com.selvarel.traid.customers

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

internal class AllocationPrint(private val activity: Activity) {
    /**
     * Non-null from start until the print job finishes or fails to start, and start refuses a new
     * job while it is set.
     */
    private var document: WebView? = null
    fun start(html: String) {
        // Returns silently if the input is over 350,000 characters, lacks the "allocation-paper"
        // marker, or a job is already pending.
        if (html.length > 350_000 || !html.contains("allocation-paper") || document != null) return
        val view = WebView(activity)
        document = view
        view.setBackgroundColor(Color.WHITE)
        view.settings.apply {
            javaScriptEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        view.webViewClient = object : WebViewClient() {
            // Every subresource request is answered with an empty body.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse =
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            override fun onPageFinished(v: WebView, url: String) {
                // A plain client here stops a later finish event from starting a second print, and
                // the empty-body interception no longer applies.
                v.webViewClient = WebViewClient()
                val name = "SELVAREL — إشعار الأسهم"
                val adapter = v.createPrintDocumentAdapter(name)
                // Forwards each callback to the WebView adapter unchanged; only onFinish adds
                // cleanup.
                val governed = object : PrintDocumentAdapter() {
                    override fun onStart() = adapter.onStart()
                    override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes, cancel: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle?) = adapter.onLayout(old, attributes, cancel, callback, extras)
                    override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal, callback: PrintDocumentAdapter.WriteResultCallback) = adapter.onWrite(pages, destination, cancel, callback)
                    // The view is destroyed only after the wrapped adapter has finished, and
                    // clearing document lets start accept the next notice.
                    override fun onFinish() { adapter.onFinish(); view.destroy(); document = null }
                }
                try {
                    val manager = activity.getSystemService(Activity.PRINT_SERVICE) as PrintManager
                    // The print dialog opens with ISO A4 preselected as the paper size.
                    manager.print(name, governed, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
                } catch (_: Exception) {
                    // If the print service cannot be reached or print throws, the view is released
                    // and the guard cleared, so a later call can try again.
                    view.destroy(); document = null
                }
            }
        }
        // The document is loaded from memory without a base URL.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}

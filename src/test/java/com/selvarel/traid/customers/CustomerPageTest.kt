/*
 * Robolectric tests of the launcher page. They cover the allocation print bridge, the routing of
 * handoff and outside links, the legacy trade alert service and the cloud alert freshness window.
 * Private fields of CustomerActivity and AllocationPrint are read by reflection to see whether a
 * print document exists.
 */
package com.selvarel.traid.customers

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.selvarel.traid.customers.host.Phone
import com.selvarel.traid.customers.host.PrintSpooler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerPageTest {
    @Test
    fun allocationPrintStartsOneJobForMarkedHtml() {
        val activity = Phone.launch()
        val print = CustomerActivity::class.java.getDeclaredField("print").apply { isAccessible = true }.get(activity)
        val document = AllocationPrint::class.java.getDeclaredField("document").apply { isAccessible = true }
        val bridge = Phone.bridge(activity)
        // HTML without the allocation-paper class creates no print document.
        bridge.printAllocation("<p>no marker</p>")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(document.get(print))
        bridge.printAllocation("<div class=\"allocation-paper\">A</div>")
        shadowOf(Looper.getMainLooper()).idle()
        val view = document.get(print) as WebView
        // A second marked call reuses the same WebView rather than creating another.
        bridge.printAllocation("<div class=\"allocation-paper\">B</div>")
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(view, document.get(print))
        PrintSpooler.jobs.clear()
        // The print job starts only when the print WebView finishes loading, and exactly one job
        // is queued.
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        assertEquals(listOf("SELVAREL — إشعار الأسهم"), PrintSpooler.jobs)
    }

    @Test
    fun derivLinksLoadInTheAppOpenOutsideOrAreRefused() {
        // A handoff path followed by 43 characters is accepted by isMobileHandoff, and the launch
        // loads it.
        val handoff = "${BuildConfig.CUSTOMER_ORIGIN}/connect/deriv/mobile/${"a".repeat(43)}"
        val activity = Phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse(handoff)))
        assertEquals(handoff, shadowOf(Phone.web(activity)).lastLoadedUrl)
        for (outside in listOf("https://home.deriv.com/", "https://t.deriv.link/?t=YOUR_REFERRAL_TOKEN")) {
            // follow returns true when the WebView's load was overridden.
            assertTrue(Phone.follow(activity, outside))
            assertEquals(outside, shadowOf(activity).nextStartedActivity.dataString)
        }
        // With a query string the home URL is neither loaded nor opened outside.
        assertTrue(Phone.follow(activity, "https://home.deriv.com/?next=x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(Phone.follow(activity, "${BuildConfig.CUSTOMER_ORIGIN}/account"))
    }

    @Test
    fun legacyTradeAlertServiceStopsItself() {
        val service = Robolectric.buildService(TradeAlertService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun cloudAlertIsRecentWithinTwoMinutesOfCreation() {
        // The cases bear out that the first argument is the creation time and the second the
        // current time. The window is inclusive up to 120 000 ms, a current time before creation
        // fails, and a creation time of zero or below is never recent.
        assertTrue(CloudAlertFreshness.isRecent(1_000, 1_000))
        assertTrue(CloudAlertFreshness.isRecent(1_000, 121_000))
        assertFalse(CloudAlertFreshness.isRecent(1_000, 121_001))
        assertFalse(CloudAlertFreshness.isRecent(2_000, 1_000))
        assertFalse(CloudAlertFreshness.isRecent(0, 1_000))
        assertFalse(CloudAlertFreshness.isRecent(-5, -1))
    }
}

/*
 * Robolectric tests of the stocks space: reaching it from the launcher, its link rules, the
 * one-time notification migration and the research alert job. openStocks follows a stocks link in
 * the customer page and builds InvestmentActivity from the intent that link started, so each test
 * passes through the launcher's routing. Phone.runJob runs the job; its result is the reschedule
 * flag passed to jobFinished, or null when jobFinished was not called. Cloud serves the alerts and
 * the expired sessions.
 */
package com.selvarel.traid.customers

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.selvarel.traid.customers.host.Cloud
import com.selvarel.traid.customers.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StocksTest {
    private lateinit var customer: CustomerActivity
    private val notifications get() = customer.getSystemService(NotificationManager::class.java)
    private val stocksPage = "${BuildConfig.CUSTOMER_ORIGIN}/stocks/portfolio"

    @Before
    fun launch() {
        Cloud.reset()
        customer = Phone.launch()
    }

    /** The customer page's stocks link opens the stocks space. */
    private fun openStocks(): InvestmentActivity {
        // The launcher overrides the load and starts InvestmentActivity with the stocks URL as its
        // data.
        assertTrue(Phone.follow(customer, stocksPage))
        val intent = shadowOf(customer).nextStartedActivity
        assertEquals(InvestmentActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(InvestmentActivity::class.java, intent).setup().get()
    }

    private fun signedIn(): String {
        Phone.allowNotifications()
        val session = Phone.signIn(customer)
        Phone.settle { PushRegistration.prefs(customer).contains("binding") }
        return session
    }

    private fun researchAlerts(stocks: InvestmentActivity, enabled: Boolean) {
        (shadowOf(Phone.web(stocks)).getJavascriptInterface("SelvarelStocks") as InvestmentActivity.Bridge).researchAlerts(enabled)
        Phone.settle { true }
    }

    /**
     * Matches the fields ResearchAlertJob reads: id, kind, title and body.
     */
    private fun alert(id: String, kind: String) = JSONObject().put("id", id).put("kind", kind).put("title", "SELVAREL $kind").put("body", "Alert $id")

    @Test
    fun stocksSpaceKeepsItsPagesAndOpensOnlyKnownSitesOutside() {
        val stocks = openStocks()
        assertEquals(stocksPage, shadowOf(Phone.web(stocks)).lastLoadedUrl)
        // false means the WebView keeps the load, so another stocks page stays in place.
        assertFalse(Phone.follow(stocks, "${BuildConfig.CUSTOMER_ORIGIN}/stocks/orders"))
        assertTrue(Phone.follow(stocks, "https://www.tradingview.com/chart/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(stocks).nextStartedActivity.action)
        // The origin's non-stock page is blocked and nothing is started.
        assertTrue(Phone.follow(stocks, "${BuildConfig.CUSTOMER_ORIGIN}/account"))
        assertNull(shadowOf(stocks).nextStartedActivity)
    }

    @Test
    fun firstStocksOpenMigratesOnceAndStockAlertsPostOncePerId() {
        // Registering the older trade channels before the first open gives the migration something
        // to remove.
        TradeNotifications.register(customer)
        val stocks = openStocks()
        assertTrue(notifications.notificationChannels.none { it.id.startsWith("customer-") || it.id == "cloud_auth_v1" })
        assertEquals(NotificationSound.uri(customer), notifications.getNotificationChannel("selvarel-stocks-price-v2").sound)
        // Channels registered after the migration survive a second open, so the migration runs
        // only once.
        TradeNotifications.register(customer)
        openStocks()
        assertTrue(notifications.getNotificationChannel("customer-open-v3") != null)

        signedIn()
        researchAlerts(stocks, true)
        Cloud.alerts += listOf(alert("s1", "price"), alert("s2", "dividend"))
        // false means the job finished without asking for a reschedule.
        assertEquals(false, Phone.runJob(ResearchAlertJob::class.java))
        val posted = notifications.activeNotifications.associate { it.tag to it.notification }
        // The kind picks the channel: price goes to the price channel and dividend to the system
        // channel.
        assertEquals("selvarel-stocks-price-v2", posted.getValue("s1").channelId)
        assertEquals("selvarel-stocks-system-v2", posted.getValue("s2").channelId)
        val tap = shadowOf(posted.getValue("s1").contentIntent).savedIntent
        assertEquals(InvestmentActivity::class.java.name, tap.component!!.className)
        // After cancelling, a second run posts nothing, because each id is posted only once.
        notifications.cancelAll()
        Phone.runJob(ResearchAlertJob::class.java)
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun researchAlertsRunInTheBackgroundWhileEnabled() {
        val session = signedIn()
        val stocks = openStocks()
        val scheduler = customer.getSystemService(JobScheduler::class.java)
        researchAlerts(stocks, true)
        val job = scheduler.getPendingJob(9242)!!
        // The job repeats every 15 minutes (900 000 ms) and is persisted across reboots.
        assertTrue(job.isPeriodic && job.intervalMillis == 900_000L && job.isPersisted)
        Cloud.alerts += alert("r1", "order")
        assertEquals(false, Phone.runJob(ResearchAlertJob::class.java))
        assertEquals("r1", notifications.activeNotifications.single().tag)

        Cloud.expired += session
        // An expired session fails the fetch, so the job asks for a reschedule.
        assertEquals(true, Phone.runJob(ResearchAlertJob::class.java))

        researchAlerts(stocks, false)
        assertNull(scheduler.getPendingJob(9242))
        Cloud.expired.clear()
        Cloud.alerts += alert("r2", "order")
        // Once alerts are disabled the job is unscheduled and jobFinished is not called, so the
        // new alert is not posted.
        assertNull(Phone.runJob(ResearchAlertJob::class.java))
        assertEquals(1, notifications.activeNotifications.size)
    }
}

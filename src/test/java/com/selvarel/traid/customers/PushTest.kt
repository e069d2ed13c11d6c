/*
 * Robolectric tests of push registration against fake cloud and messaging hosts. Each test starts
 * from a reset Cloud and a signed-in customer with notification permission and a stored binding.
 * It then drives the alert center buttons and waits with Phone.settle for the preference values
 * that mark each step. Assertions compare the PushRegistration preferences with the device record
 * Cloud keeps under the stored deviceId, and check which tokens the messaging host still knows.
 */
package com.selvarel.traid.customers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import com.selvarel.traid.customers.host.Cloud
import com.selvarel.traid.customers.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val firebase = FirebaseMessaging.getInstance()
    private lateinit var activity: CustomerActivity
    private lateinit var session: String
    private val prefs get() = PushRegistration.prefs(activity)
    /**
     * getValue throws when the cloud has no device under the stored id, which fails the test.
     */
    private val device get() = Cloud.devices.getValue(prefs.getString("deviceId", null)!!)

    @Before
    fun signIn() {
        Cloud.reset()
        // The result is dropped, so a later received() in a test holds only that test's messages.
        firebase.received()
        activity = Phone.launch()
        Phone.allowNotifications()
        session = Phone.signIn(activity)
        // A stored binding marks that registration has finished.
        Phone.settle { prefs.contains("binding") }
    }

    private fun tap(label: String) {
        // Opens the alert center only when no dialog is already showing, so repeated taps reuse
        // the open dialog.
        if (ShadowDialog.getLatestDialog()?.isShowing != true) Phone.bridge(activity).alertCenter()
        Phone.settle { true }
        Phone.tap(label)
    }

    private fun serverTest() {
        tap("اختبار وصول من السيرفر")
        // The server test is only queued here; delivery and receipt are checked in later steps.
        Phone.settle { prefs.getString("testResult", "")!!.startsWith("Test queued") }
    }

    private fun refresh(until: (String) -> Boolean) {
        tap("تحديث حالة السيرفر")
        Phone.settle { until(prefs.getString("testResult", "")!!) }
    }

    @Test
    fun signInRegistersThePhone() {
        assertEquals(device.binding, prefs.getString("binding", null))
        assertEquals("Device registered · server Firebase key present", prefs.getString("registration", null))
        assertTrue(firebase.knows(device.token))
    }

    @Test
    fun repairRenewsATokenThatFirebaseNoLongerKnows() {
        // Deleting the token makes the stored registration stale. Repair must register a new token
        // and keep the binding in step with the cloud.
        val old = device.token
        firebase.deleteToken()
        tap("تشغيل وإصلاح التنبيهات")
        Phone.settle { device.token != old && prefs.getString("binding", null) == device.binding }
        assertTrue(firebase.knows(device.token))
        assertEquals(device.binding, prefs.getString("binding", null))
    }

    @Test
    fun serverTestPassesOnceTheAlertIsDeliveredAndReceipted() {
        serverTest()
        // Delivery posts the alert and sends its receipt, so a refresh then reads PASS and the
        // cloud marks the test displayed.
        Phone.deliver()
        refresh { it.startsWith("PASS") }
        assertEquals("PASS · Android notification posted on this phone. Check sound / DND below.", prefs.getString("testResult", null))
        assertEquals("displayed", Cloud.tests.values.single().state)
    }

    @Test
    fun pushedAlertPostsOnItsChannelOnlyWhenBoundAndComplete() {
        val alert = mapOf("binding" to device.binding, "kind" to "win", "mode" to "real", "key" to "cloud:real:1", "title" to "Won", "body" to "EURUSD +8")
        // Of the three sends only the last one posts: a foreign binding and a missing title are
        // both rejected.
        firebase.send(device.token, alert + ("binding" to "another"))
        firebase.send(device.token, alert - "title")
        firebase.send(device.token, alert)
        Phone.deliver()
        val posted = activity.getSystemService(NotificationManager::class.java).activeNotifications.single()
        assertEquals("cloud:real:1", posted.tag)
        assertEquals("customer-win-v3", posted.notification.channelId)
        assertTrue(prefs.getString("receipts", "")!!.contains("\"state\":\"displayed\""))

        // Resending the same key is suppressed, and the diagnostics preferences record this.
        firebase.send(device.token, alert)
        Phone.deliver()
        val local = activity.getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
        assertEquals("Duplicate event suppressed", local.getString("lastResult", null))
    }

    @Test
    fun newTokenRegistersAgain() {
        // A deleted token makes the messaging host issue a new one on delivery, and the phone
        // registers it again.
        firebase.deleteToken()
        Phone.deliver()
        Phone.settle { firebase.knows(device.token) }
        assertTrue(firebase.knows(device.token))
    }

    @Test
    fun tappingANotificationRecordsItAndSendsADisplayedReceipt() {
        serverTest()
        val message = firebase.received().single()
        // Rebuilds the notification tap from the message's data as intent extras. Launching with
        // it records the key in traid_alerts and counts as displayed.
        val tap = Intent(activity, CustomerActivity::class.java).apply { message.forEach { (k, v) -> putExtra(k, v) } }
        Phone.launch(tap)
        assertTrue(activity.getSharedPreferences("traid_alerts", Context.MODE_PRIVATE).getBoolean(message.getValue("key"), false))
        assertEquals("opened Android notification", prefs.getString("lastDisplay", null))
        refresh { it.startsWith("PASS") }
        assertEquals("displayed", Cloud.tests.getValue(message.getValue("key")).state)
    }

    @Test
    fun refreshShowsTheServerSummary() {
        tap("تحديث حالة السيرفر")
        Phone.settle { prefs.contains("serverSummary") }
        assertEquals("Firebase credentials: configured\nRegistered devices: 1\nQueued alerts: 0", prefs.getString("serverSummary", null))
    }

    @Test
    fun disablingClearsTheBindingDeletesTheTokenAndUnregisters() {
        val token = device.token
        tap("إيقاف التنبيهات")
        // Turning alerts off removes the binding, deletes the token and removes the device from
        // the cloud.
        Phone.settle { Cloud.devices.isEmpty() }
        assertFalse(prefs.contains("binding"))
        assertFalse(firebase.knows(token))
        assertTrue(Cloud.devices.isEmpty())
    }

    @Test
    fun alertsTurnedOffWhileAnotherAccountRegistersCanBeRepaired() {
        // The dialog is opened before a second sign-in, so the turn-off tap races that account's
        // registration.
        Phone.bridge(activity).alertCenter()
        Phone.settle { true }
        Phone.signIn(activity)
        Phone.tap("إيقاف التنبيهات")
        Phone.settle { Cloud.devices.isEmpty() }
        tap("تشغيل وإصلاح التنبيهات")
        Phone.settle { prefs.contains("binding") }
        assertEquals(device.binding, prefs.getString("binding", null))
    }

    @Test
    fun expiredSignInAsksToSignInAgain() {
        // Marking the session expired makes the server test report that sign-in must be repeated.
        Cloud.expired += session
        tap("اختبار وصول من السيرفر")
        Phone.settle { prefs.getString("testResult", "")!!.startsWith("ACME") }
        assertEquals("ACME sign-in expired. Sign in again, then Repair.", prefs.getString("testResult", null))
    }
}

/*
 * Robolectric tests of the alert center dialog, opened through the launcher's bridge. They cover
 * its buttons, the live diagnostic report, the local notification test with its permission step,
 * the sound preview and the links to Android settings. The main looper is paused, so tick()
 * advances its clock to run the bridge's posted work and the dialog's delayed refreshes. Results
 * are read back from the views on screen, the notification-diagnostics preferences, the clipboard,
 * NotificationManager and the started intents.
 */
package com.selvarel.traid.customers

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import com.selvarel.traid.customers.host.Phone
import com.selvarel.traid.customers.host.Speaker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertCenterTest {
    private val activity = Phone.launch()

    /**
     * Idling the looper runs the work the bridge posted to the UI thread.
     */
    private fun openAlertCenter() = Phone.bridge(activity).alertCenter().also { tick(0) }

    private fun tick(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun lastResult() = activity.getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE).getString("lastResult", null)

    @Test
    fun launcherOpensTheSiteAndItsBridgeOpensTheAlertCenter() {
        openAlertCenter()
        assertEquals(BuildConfig.CUSTOMER_ORIGIN, shadowOf(Phone.web(activity)).lastLoadedUrl)
        assertTrue(Phone.texts(Phone.screen()).containsAll(listOf("تشغيل وإصلاح التنبيهات", "اختبار وصول من السيرفر", "نسخ تقرير الفحص")))
    }

    @Test
    fun reportRefreshesWhileOpenAndCopiesToTheClipboard() {
        openAlertCenter()
        val report = Phone.views(Phone.screen()).single { it.text.startsWith("SELVAREL 0.4.8") }
        assertTrue(report.text.contains("Alert channels:") && report.text.contains("Firebase push: enabled"))
        // Turning push off while the dialog is open must show in the report within 1.5 s of looper
        // time.
        PushRegistration.prefs(activity).edit().putBoolean("enabled", false).commit()
        tick(1_500)
        assertTrue(report.text.contains("Firebase push: disabled"))
        Phone.tap("نسخ تقرير الفحص")
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(report.text.toString(), clip.getItemAt(0).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        PushRegistration.prefs(activity).edit().putBoolean("enabled", true).commit()
        // After the dialog is dismissed the report is no longer refreshed, so 3 s later it still
        // says disabled.
        tick(3_000)
        assertTrue(report.text.contains("Firebase push: disabled"))
    }

    @Test
    fun localTestAsksForThePermissionAndPostsOnlyWhenAllowed() {
        val notifications = activity.getSystemService(NotificationManager::class.java)
        openAlertCenter()
        Phone.tap("اختبار إشعار فتح صفقة")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The denial is fed in by hand. The stored action still runs and must refuse to post.
        activity.onRequestPermissionsResult(CustomerActivity.ALERT_PERMISSION, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        tick(1_500)
        assertEquals(0, notifications.activeNotifications.size)
        assertTrue(Phone.texts(Phone.screen()).any { it.contains("Local test: Android notification permission denied") })

        // With permission granted, the next test button posts at once without a second request.
        Phone.allowNotifications()
        Phone.tap("اختبار إشعار الربح")
        val posted = notifications.activeNotifications.single()
        assertTrue(posted.tag.startsWith("test:win:"))
        assertEquals("customer-win-v3", posted.notification.channelId)
    }

    @Test
    fun soundPreviewFollowsTheRingerAndSettingsButtonsOpenAndroidScreens() {
        val audio = activity.getSystemService(AudioManager::class.java)
        openAlertCenter()
        // A silent ringer blocks the preview, while a normal ringer with a nonzero notification
        // volume lets it through.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        Phone.tap("سماع صوت الربح")
        assertTrue(lastResult()!!.startsWith("Sound preview blocked"))
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        Phone.tap("سماع صوت الربح")
        assertTrue(lastResult()!!.startsWith("Sound preview requested"))
        // The preview sound is addressed by its raw resource name, unlike the numeric id form in
        // NotificationSound.
        assertEquals("android.resource://${activity.packageName}/raw/trade_win_v2", Speaker.played.last().toString())

        Phone.tap("إعدادات إشعارات Android")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        Phone.tap("صوت وشاشة قفل · الخسارة")
        val channel = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertEquals("customer-loss-v3", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        Phone.tap("البطارية والتشغيل في الخلفية")
        assertEquals("package:${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }
}

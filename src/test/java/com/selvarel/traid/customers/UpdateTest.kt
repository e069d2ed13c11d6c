/*
 * Robolectric tests of the update flow as reached from the cloud updates dialog, from the stocks
 * bridge and through Updates.check directly. Cloud serves the release description, which a test
 * can alter through releaseJson. settled() waits until the status no longer carries the busy
 * prefix. A good release ends with an ACTION_VIEW installer intent for the downloaded APK under
 * the app's content provider, with read permission granted. A bad release leaves no file in
 * cache/updates.
 */
package com.selvarel.traid.customers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import com.selvarel.traid.customers.host.Cloud
import com.selvarel.traid.customers.host.Phone
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var customer: CustomerActivity
    /**
     * The folder where the temporary download and the kept APK are expected.
     */
    private val updates get() = File(customer.cacheDir, "updates")

    @Before
    fun launch() {
        Cloud.reset()
        customer = Phone.launch()
        Phone.knowPackages()
    }

    private fun settled() = Phone.settle { !Updates.status.value.startsWith("جارٍ") }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.settle { true }
    }

    private fun assertInstallerStarted(activity: Activity) {
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.selvarel.traid.customers.files/updates/selvarel-update.apk", installer.dataString)
        // Without the read grant the installer could not open the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cloudUpdatesDownloadsVerifiesAndInstallsANewerRelease() {
        // Install permission is granted up front, so Install leads straight to the installer.
        shadowOf(customer.packageManager).setCanRequestPackageInstalls(true)
        Phone.bridge(customer).cloudUpdates()
        Phone.settle { true }
        val dialog = Phone.screen()
        Phone.tap("Check for updates")
        settled()
        Phone.settle { true }
        assertTrue(Phone.texts(dialog).contains("تم تنزيل الإصدار 0.4.9 والتحقق من سلامته وتوقيعه."))
        val install = Phone.views(dialog).single { it.text == "Install downloaded update" } as Button
        assertTrue(install.isEnabled)
        install.performClick()
        assertInstallerStarted(customer)
    }

    @Test
    fun stockUpdateInstallsOnceTheInstallPermissionIsGranted() {
        Phone.follow(customer, "${BuildConfig.CUSTOMER_ORIGIN}/stocks/")
        val controller = Robolectric.buildActivity(InvestmentActivity::class.java, shadowOf(customer).nextStartedActivity).setup()
        val stocks = controller.get()
        (shadowOf(Phone.web(stocks)).getJavascriptInterface("SelvarelStocks") as InvestmentActivity.Bridge).update()
        Phone.settle { true }
        // With install permission still missing, three positive answers lead to the
        // unknown-sources settings screen.
        positive()
        settled()
        positive()
        positive()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(stocks).nextStartedActivity.action)
        shadowOf(stocks.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then resuming lets StockUpdate.resume start the installer.
        controller.pause().resume()
        assertInstallerStarted(stocks)
    }

    @Test
    fun onlyANewerReleaseOfThisAppFromTheDownloadPathIsKept() {
        val rejected = "تعذّر تنزيل التحديث أو التحقق منه. تأكّد من الإنترنت وحاول مجددًا؛ لم يتم تثبيت أي ملف."
        // Each case alters one field of the release. versionCode 108 yields the up-to-date
        // message. A digest that does not match, a download URL off the expected path or another
        // package name is rejected.
        val cases = listOf<Pair<String, (JSONObject) -> JSONObject>>(
            "أنت تستخدم أحدث إصدار: 0.4.8" to { it.put("versionCode", 108) },
            rejected to { it.put("sha256", "0".repeat(64)) },
            rejected to { it.put("url", "https://updates.example/elsewhere/selvarel-update.apk") },
            rejected to { it.put("packageName", "com.example.other") },
        )
        for ((outcome, tamper) in cases) {
            Cloud.releaseJson = tamper
            Updates.check(customer)
            settled()
            assertEquals(outcome, Updates.status.value)
            // Neither the temporary download nor the final APK may remain after a rejected or
            // unneeded release.
            assertFalse(File(updates, "download.tmp").exists() || File(updates, "selvarel-update.apk").exists())
        }
    }
}

package com.selvarel.traid.customers

import android.os.Looper
import com.selvarel.traid.customers.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertCenterTest {
    private fun openAlertCenter(): Pair<CustomerActivity, List<String>> {
        val activity = Phone.launch()
        Phone.bridge(activity).alertCenter()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to Phone.texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun launcherOpensTheSiteAndItsBridgeOpensTheAlertCenter() {
        val (activity, texts) = openAlertCenter()
        assertEquals(BuildConfig.CUSTOMER_ORIGIN, shadowOf(Phone.web(activity)).lastLoadedUrl)
        assertTrue(texts.containsAll(listOf("تشغيل وإصلاح التنبيهات", "اختبار وصول من السيرفر", "نسخ تقرير الفحص")))
    }
}

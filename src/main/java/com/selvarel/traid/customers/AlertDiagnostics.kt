/*
 * Builds a scrollable alert dialog with test buttons, a collapsible section of sound, server and
 * settings actions, and a live diagnostics readout. Every button goes through one helper that
 * catches exceptions and saves the failure to the "notification-diagnostics" preferences. A
 * self-reposting Runnable on a main-thread Handler reads those preferences back, along with other
 * reports, into the result and details TextViews. It also keeps the latest report in a captured
 * variable that the copy button reads. Dismissing the dialog clears every pending post on that
 * Handler, which ends the loop.
 */
package com.selvarel.traid.customers

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

internal fun CustomerActivity.showAlertCenter() {
    val ui = Handler(Looper.getMainLooper())
    // Inside the Runnable below, `this` is the Runnable, so the activity is captured here for the
    // report calls there.
    val host = this
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(16))
        setBackgroundColor(Color.rgb(246, 249, 252))
    }
    text(panel, "التنبيهات · 0.4.8", 18f)
    text(panel, "اختبارات آمنة لا تفتح صفقات. اختبر الإشعار والهاتف مقفل، ثم ارجع لتأكيد النتيجة.")
    // Every button shares this view for failure messages, but each refresh tick rewrites it from
    // preferences.
    val result = text(panel, "Checking phone and server…")
    button(panel, result, "تشغيل وإصلاح التنبيهات") {
        requestAlertPermission {
            TradeNotifications.repair(host)
            PushRegistration.repair(host)
        }
    }
    button(panel, result, "اختبار إشعار فتح صفقة") {
        requestAlertPermission { TradeNotifications.test(host, "open") }
    }
    button(panel, result, "اختبار إشعار الربح") {
        requestAlertPermission { TradeNotifications.test(host, "win") }
    }
    button(panel, result, "اختبار إشعار الخسارة") {
        requestAlertPermission { TradeNotifications.test(host, "loss") }
    }
    button(panel, result, "اختبار إشعار الاسترداد") {
        requestAlertPermission { TradeNotifications.test(host, "refund") }
    }
    button(panel, result, "اختبار وصول من السيرفر") {
        requestAlertPermission { PushRegistration.test(host) }
    }
    // Added to the panel right after its toggle button, so it opens beneath it; later buttons go
    // inside it, while the notes and details text are added to the panel below it.
    val advanced = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    button(panel, result, "خيارات الصوت وإعدادات Android") {
        advanced.visibility = if (advanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
    panel.addView(advanced)
    button(advanced, result, "سماع صوت فتح الصفقة") { TradeNotifications.preview(host, "open") }
    button(advanced, result, "سماع صوت الربح") { TradeNotifications.preview(host, "win") }
    button(advanced, result, "سماع صوت الخسارة") { TradeNotifications.preview(host, "loss") }
    button(advanced, result, "تحديث حالة السيرفر") { PushRegistration.refresh(host, true) }
    button(advanced, result, "تسجيل الدخول إلى SELVAREL") { openAlertSignIn() }
    button(advanced, result, "إعدادات إشعارات Android") { TradeNotifications.openSettings(host) }
    button(advanced, result, "صوت وشاشة قفل · فتح الصفقة") { TradeNotifications.openChannel(host, "open") }
    button(advanced, result, "صوت وشاشة قفل · الربح") { TradeNotifications.openChannel(host, "win") }
    button(advanced, result, "صوت وشاشة قفل · الخسارة") { TradeNotifications.openChannel(host, "loss") }
    button(advanced, result, "البطارية والتشغيل في الخلفية") {
        // Failure to open the settings screen is swallowed here, so the button helper's catch
        // never sees it and the result text stays unchanged.
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }
    button(advanced, result, "إيقاف التنبيهات") { PushRegistration.enable(host, false) }
    text(
        panel,
        "ظهور إشعار لا يثبت سماع الصوت. راجع مستوى صوت الإشعارات وعدم الإزعاج وإعدادات كل نوع. " +
            "الإغلاق الإجباري من إعدادات Android يمنع الاستقبال حتى تفتح التطبيق مجددًا."
    )
    // Stays empty until the first refresh tick, so copying before then copies empty text.
    var lastDiagnostics = ""
    button(advanced, result, "نسخ تقرير الفحص") {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText("SELVAREL alert diagnostics", lastDiagnostics)
        )
        Toast.makeText(this, "Diagnostics copied · no tokens or passwords", Toast.LENGTH_SHORT).show()
    }
    val diagnostics = text(panel, "تفاصيل الفحص", 12f)
    val dialog = AlertDialog.Builder(this)
        .setTitle("تنبيهات الصفقات")
        .setView(ScrollView(this).apply { addView(panel) })
        .setNegativeButton("Close", null)
        .create()
    // Re-reads the diagnostics every 1.5 s until the dialog is dismissed.
    val refresh = object : Runnable {
        override fun run() {
            // Returning without reposting ends the refresh chain for good.
            if (isFinishing || isDestroyed) return
            // A throwing report becomes a one-line message with the exception class name, and the
            // loop keeps running.
            val text = runCatching {
                buildString {
                    appendLine("SELVAREL 0.4.8")
                    appendLine()
                    appendLine(TradeNotifications.diagnostics(host))
                    appendLine()
                    appendLine(PushRegistration.diagnostics(host))
                    appendLine()
                    append(PushRegistration.serverDiagnostics(host))
                }
            }.getOrElse { "Diagnostics failed: ${it.javaClass.simpleName}" }
            lastDiagnostics = text
            val server = PushRegistration.prefs(host)
            val debug = getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
            result.text = buildString {
                // Reads the same key the button helper writes on failure, so a failure message
                // stays visible across ticks.
                appendLine("Local test: ${debug.getString("lastResult", "No local test yet")}")
                appendLine()
                appendLine("Cloud: ${server.getString("registration", "Tap Repair / enable")}")
                appendLine()
                appendLine("Server: ${server.getString("serverError", "")}")
                append(server.getString("testResult", "Run a server test below"))
            }
            diagnostics.text = text
            // Called on every tick, so it runs about every 1.5 s while the dialog is open.
            PushRegistration.refresh(host)
            ui.postDelayed(this, 1_500)
        }
    }
    // A null token removes every callback and message posted to this Handler, including the
    // pending refresh.
    dialog.setOnDismissListener { ui.removeCallbacksAndMessages(null) }
    dialog.show()
    // The first run is posted right away instead of waiting 1.5 s.
    ui.post(refresh)
}

/**
 * Scales by screen density and truncates, e.g. 12 dp at density 1.5 gives 18 px and 16 dp at 2.0
 * gives 32 px.
 */
private fun CustomerActivity.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

/**
 * Returns the added view so callers can keep updating it, as with the result and details views.
 */
private fun CustomerActivity.text(parent: LinearLayout, value: String, size: Float = 14f): TextView =
    TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(24, 53, 77))
        setPadding(0, dp(8), 0, dp(8))
        parent.addView(this)
    }

/**
 * Catches only Exception, not Error. The failure is written to preferences asynchronously with
 * apply() and shown in the result view at once.
 */
private fun CustomerActivity.button(
    parent: LinearLayout,
    result: TextView,
    value: String,
    action: () -> Unit
) {
    parent.addView(
        Button(this).apply {
            text = value
            isAllCaps = false
            setOnClickListener {
                try {
                    action()
                } catch (e: Exception) {
                    val message = "Action failed: ${e.javaClass.simpleName}"
                    getSharedPreferences("notification-diagnostics", Context.MODE_PRIVATE)
                        .edit().putString("lastResult", message).apply()
                    result.text = message
                }
            }
        }
    )
}

/*
 * Shows a dialog that reports update progress and offers buttons to check, install or open the
 * download page, each passing straight to Updates. A coroutine scope on the main thread collects
 * Updates.status while the dialog is open. Each status it receives is written into the dialog, and
 * the install button is enabled only while Updates.ready is set. Dismissing the dialog cancels the
 * scope and ends the collection.
 */
package com.selvarel.traid.customers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal fun Activity.showCloudUpdates() {
    val context: Context = this
    fun button(label: String, action: () -> Unit): Button = Button(context).apply {
        text = label
        setOnClickListener { action() }
    }
    val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 20, 32, 16); setBackgroundColor(Color.rgb(18, 30, 51)) }
    val status = TextView(context).apply { setTextColor(Color.rgb(220, 232, 250)); setPadding(0, 12, 0, 20) }
    layout.addView(status)
    val check = button("Check for updates") { Updates.check(context) }
    val install = button("Install downloaded update") { Updates.install(context) }
    val page = button("Open SELVAREL download page") { Updates.openPage(context) }
    arrayOf(check, install, page).forEach(layout::addView)
    layout.addView(TextView(context).apply { text = "Interface updates arrive from the cloud. APK updates require Android installation confirmation. Server bots keep their current state."; setTextColor(Color.rgb(170, 189, 215)); setPadding(0, 16, 0, 12) })
    // SupervisorJob with Main.immediate runs the collector on the UI thread, so it can touch views
    // directly.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val dialog = AlertDialog.Builder(context).setTitle("SELVAREL TRAID · 0.4.8").setView(layout).setNegativeButton("Close", null).create()
    // Without this cancel, collection would outlive the dialog and keep writing to views that are
    // no longer shown.
    dialog.setOnDismissListener { scope.cancel() }
    dialog.show()
    // Launched after show; the install state is checked again on each status emission, not when
    // ready itself changes.
    scope.launch { Updates.status.collect { status.text = it; install.isEnabled = Updates.ready != null } }
}

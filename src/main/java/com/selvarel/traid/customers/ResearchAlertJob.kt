/*
 * A background job that, while the research-background flag is on, fetches the origin's
 * /stocks/alerts with the session cookie on a single worker thread. It posts each alert through
 * StockNotifications. Whether the fetch failed decides whether JobScheduler is asked to
 * reschedule.
 */
package com.selvarel.traid.customers

import android.app.job.JobParameters
import android.app.job.JobService
import android.webkit.CookieManager
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray

/**
 * Job 9242: while research alerts are enabled, reads the signed-in customer's research alerts and
 * posts each through StockNotifications; a failed fetch asks for a reschedule.
 */
class ResearchAlertJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false ends the job at once, with no reschedule.
        if (!getSharedPreferences("research-background", MODE_PRIVATE).getBoolean("enabled", false)) return false
        // A null cookie fails the run inside runCatching, so a signed-out phone asks for a
        // reschedule.
        val raw = PushRegistration.cookie(CookieManager.getInstance().getCookie(BuildConfig.CUSTOMER_ORIGIN))
        worker.execute {
            val failed = runCatching {
                val request = Request.Builder().url("${BuildConfig.CUSTOMER_ORIGIN}/stocks/alerts").header("Cookie", raw ?: error("Signed out")).build()
                val alerts = PushRegistration.http.newCall(request).execute().use {
                    if (!it.isSuccessful) error("Server status ${it.code}")
                    // A missing response body counts as an empty list.
                    JSONArray(it.body?.string() ?: "[]")
                }
                // id, title and body are required, so a missing one fails the whole run after
                // earlier alerts have already been posted. A missing kind becomes an empty string.
                for (i in 0 until alerts.length()) with(alerts.getJSONObject(i)) {
                    StockNotifications.emit(this@ResearchAlertJob, getString("id"), optString("kind"), getString("title"), getString("body"))
                }
            }.isFailure
            // Passing true asks JobScheduler to retry the job later.
            jobFinished(params, failed)
        }
        return true
    }

    /**
     * Asks for a reschedule when the system stops the job early.
     */
    override fun onStopJob(params: JobParameters) = true

    private companion object {
        val worker = Executors.newSingleThreadExecutor()
    }
}

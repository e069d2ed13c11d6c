/*
 * Keeps an on/off flag in the research-background preferences and, while it is on, a persisted
 * periodic job that runs ResearchAlertJob under fixed job id 9242; enable records the flag before
 * scheduling, and stop clears it and cancels that id.
 */
package com.selvarel.traid.customers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object ResearchBackground {
    fun enable(c:Context){ c.getSharedPreferences("research-background",Context.MODE_PRIVATE).edit().putBoolean("enabled",true).putLong("enabledAt",System.currentTimeMillis()).apply(); schedule(c) }
    /**
     * Does nothing while the flag is off; 900000 ms is fifteen minutes, and any network type
     * satisfies the job.
     */
    fun schedule(c:Context){ if(!c.getSharedPreferences("research-background",Context.MODE_PRIVATE).getBoolean("enabled",false))return; val job=JobInfo.Builder(9242,ComponentName(c,ResearchAlertJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).setPersisted(true).build(); c.getSystemService(JobScheduler::class.java).schedule(job) }
    fun stop(c:Context){ c.getSharedPreferences("research-background",Context.MODE_PRIVATE).edit().putBoolean("enabled",false).apply(); c.getSystemService(JobScheduler::class.java).cancel(9242) }
}

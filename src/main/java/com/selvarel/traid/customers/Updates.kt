/*
 * Gives the cloud updates dialog a Context-based front to StockUpdate, sharing its status flow,
 * its pending update and its origin.
 */
package com.selvarel.traid.customers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.StateFlow

/**
 * The cloud updates dialog's face of StockUpdate's one verified update path.
 */
object Updates {
    val status: StateFlow<String> get() = StockUpdate.status
    val ready get() = StockUpdate.pending

    /**
     * The Context must be an Activity, or the cast throws ClassCastException.
     */
    fun check(c: Context) = StockUpdate.check(c as Activity)

    fun install(c: Context) = StockUpdate.install(c as Activity)

    fun openPage(c: Context) = c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${StockUpdate.origin}/stocks/")))
}

/*
 * Builds the android.resource URI of the raw sound used by the stock notification channels.
 */
package com.selvarel.traid.customers

import android.content.Context
import android.net.Uri

object NotificationSound {
    /** The stock channels' own sound, raw/selvarel_client_notice_v1. */
    fun uri(c: Context): Uri = Uri.parse("android.resource://${c.packageName}/${R.raw.selvarel_client_notice_v1}")
}

/*
 * Passes alert enable state and cookie sync straight through to PushRegistration, adding no logic.
 */
package com.selvarel.traid.customers

import android.content.Context

object AlertSession {
    fun enabled(c: Context): Boolean = PushRegistration.enabled(c)

    fun enable(c: Context, value: Boolean) {
        PushRegistration.enable(c, value)
    }

    fun sync(c: Context, cookie: String?) {
        PushRegistration.sync(c, cookie)
    }
}

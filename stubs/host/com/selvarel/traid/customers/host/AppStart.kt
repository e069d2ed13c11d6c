/*
 * The app's start in its host here: Robolectric launches the launcher activity against the
 * stand-ins, the customer signs in, the page's bridge opens the alert center, and the run prints
 * the texts on screen.
 */
package com.selvarel.traid.customers.host

import android.os.Looper
import com.selvarel.traid.customers.PushRegistration
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Phone.launch()
        Phone.allowNotifications()
        Phone.signIn(activity)
        Phone.settle { PushRegistration.prefs(activity).contains("binding") }
        Phone.bridge(activity).alertCenter()
        // settle() gives up silently after ten seconds, so a summary that never arrives does not
        // stop the screen from being printed.
        Phone.settle { PushRegistration.prefs(activity).contains("serverSummary") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500)) // the next refresh of the report
        println("\n== SELVAREL alert center ==")
        Phone.texts(Phone.screen()).filter { it.isNotBlank() }.forEach(::println)
    }
}

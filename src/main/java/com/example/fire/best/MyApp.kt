package com.example.fire.best

import android.app.Application
import android.content.Intent
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

/**
 * The click listener lives here so notification taps are handled even when no activity exists yet.
 */
class MyApp : Application() {
    companion object {
        // Must match the same literal you'll use in the receiver registration
        const val ACTION_OPEN_URL = "com.example.fire.best.ACTION_OPEN_URL"
        const val EXTRA_URL = "extra_url"
    }

    // URL of the last tapped notification, kept until MainActivity has loaded it
    var pendingUrl: String? = null

    override fun onCreate() {
        super.onCreate()

        // Initialize OneSignal
        OneSignal.initWithContext(this, oneSignalKey)

        // Register notification click listener
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // Pull "url" from additionalData
                val urlFromOneSignal = event.notification.additionalData
                    ?.optString("url")

                // optString returns "" for a missing key, so this check also skips notifications
                // without a url.
                if (!urlFromOneSignal.isNullOrEmpty()) {
                    // Stored before broadcasting, so if MainActivity is stopped and misses the
                    // broadcast, its onStart loads it.
                    pendingUrl = urlFromOneSignal
                    // Ask MainActivity to open the URL
                    val intent = Intent(ACTION_OPEN_URL).apply {
                        putExtra(EXTRA_URL, urlFromOneSignal)
                    }
                    sendBroadcast(intent)
                }
            }
        })
    }
}

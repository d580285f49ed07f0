package com.welrovio.laundryroom.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrovio.laundryroom.store.Prefs

/**
 * Alarms and ongoing notifications do not survive a reboot or an app update,
 * so they are put back here from what the phone kept in storage.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Uses the application context so nothing holds the receiver's context after
                // onReceive returns.
                val app = context.applicationContext
                // Channels must exist before any notification is shown below.
                Notifier.ensureChannels(app)
                Scheduler.rearm(app)
                // Live timer notifications are re-drawn from the saved timers
                // that are still running.
                val prefs = Prefs.get(app)
                if (prefs.liveOn) {
                    val now = System.currentTimeMillis()
                    // Timers that ran out while the phone was off get no live notification.
                    prefs.timers.values
                        .filter { it.liveShown && it.end > now }
                        .forEach { Notifier.showLive(app, it) }
                }
                // Resume polling the inbox.
                if (prefs.notificationsOn && !prefs.inDemo) InboxWorker.schedule(app)
            }
        }
    }
}

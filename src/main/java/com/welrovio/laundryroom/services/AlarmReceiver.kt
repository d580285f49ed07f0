package com.welrovio.laundryroom.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** Runs the scheduled work for an alarm when it goes off. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions, and intents without a key, are ignored.
        if (intent.action != "com.welrovio.laundryroom.FIRE") return
        val key = intent.getStringExtra("key") ?: return
        val app = context.applicationContext
        // Work that needs the network runs off the main thread inside a
        // goAsync window; everything else runs right here.
        if (Scheduler.needsNetwork(key)) {
            val pending = goAsync()
            thread {
                // finish runs in finally, so the async window closes even when fire throws.
                try { Scheduler.fire(app, key) } finally { pending.finish() }
            }
        } else {
            Scheduler.fire(app, key)
        }
    }
}

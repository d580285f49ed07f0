/*
 * Routes notification-action broadcasts by their action string. Stop only cancels a notification
 * by tag and id. Picked-up, safety answers and contests call Background on a worker thread, and
 * goAsync keeps the broadcast alive until that work ends. Safety and contest first cancel their
 * own notification, under the "emergency" or "inbox" tag.
 */
package com.welrovio.laundryroom.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Handles notification actions: stop, picked up, safety answers
 * (broadcast and urgent ack) and report contests.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            ACTION_PICKED_UP -> {
                val pending = goAsync()
                // A missing or non-positive machine extra becomes null, so 0 gives null and 3
                // stays 3.
                val machine = intent.getIntExtra(EXTRA_MACHINE, 0).takeIf { it > 0 }
                // The finally block always calls finish, even when pickedUp throws, so the goAsync
                // hold is released.
                thread { try { Background.pickedUp(app, machine) } finally { pending.finish() } }
            }
            ACTION_STOP -> {
                // Without a tag nothing is cancelled, while a missing id falls back to 0.
                val tag = intent.getStringExtra(EXTRA_TAG) ?: return
                val id = intent.getIntExtra(EXTRA_ID, 0)
                Notifier.cancel(app, tag, id)
            }
            ACTION_BROADCAST, ACTION_URGENT_ACK -> {
                // A missing ref returns before anything is cancelled or sent.
                val ref = intent.getStringExtra(EXTRA_REF) ?: return
                val id = intent.getIntExtra(EXTRA_ID, 0)
                Notifier.cancel(app, "emergency", id)
                val answer = intent.getStringExtra(EXTRA_ANSWER)
                val action = intent.action
                val pending = goAsync()
                thread {
                    try {
                        // The urgent flag is true only for ACTION_URGENT_ACK, and answer may be
                        // null.
                        Background.safety(app, action == ACTION_URGENT_ACK, ref, answer)
                    } finally {
                        pending.finish()
                    }
                }
            }
            ACTION_CONTEST -> {
                val ref = intent.getStringExtra(EXTRA_REF) ?: return
                val id = intent.getIntExtra(EXTRA_ID, 0)
                // The inbox notification is cancelled before the contest call runs, so it is gone
                // even if that call fails.
                Notifier.cancel(app, "inbox", id)
                val pending = goAsync()
                thread { try { Background.contest(app, ref) } finally { pending.finish() } }
            }
        }
    }

    /**
     * These strings must match the intents built for the notification actions.
     */
    companion object {
        const val ACTION_BROADCAST = "com.welrovio.laundryroom.BROADCAST"

        const val ACTION_STOP = "com.welrovio.laundryroom.STOP"
        const val ACTION_PICKED_UP = "com.welrovio.laundryroom.PICKED_UP"
        const val ACTION_URGENT_ACK = "com.welrovio.laundryroom.URGENT_ACK"
        const val ACTION_CONTEST = "com.welrovio.laundryroom.CONTEST"
        const val EXTRA_TAG = "tag"
        const val EXTRA_ID = "id"
        const val EXTRA_REF = "ref"
        const val EXTRA_MACHINE = "machine"
        const val EXTRA_ANSWER = "answer"
    }
}

package com.welrovio.laundryroom.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.Prefs

/**
 * Actions that can be taken without bringing the app to the front, such as
 * from a notification button. Each one talks to the server with the saved
 * session and then asks an open [AppStore] to reload.
 */
object Background {

    /**
     * The machine is free. With [machine] set only that machine's timer is
     * cleared; without it every local timer is.
     *
     * The local timers, alarms and live notifications are only cleared once
     * the server agrees, or reports there was nothing to clear.
     */
    fun pickedUp(context: Context, machine: Int? = null): Boolean {
        // Both paths that leave early return before any local state changes, so a failed call
        // keeps the timers and alarms for another try.
        val prefs = Prefs.get(context)
        val api = prefs.savedApi(8000) ?: run {
            // No saved session: nothing to answer to, so drop the live notifications.
            Notifier.cancelAllLive(context)
            return false
        }

        val result = try {
            // An empty body means every machine, matching the else branch below that clears all
            // local timers.
            api.action("/api/done", machine?.let { mapOf("machine" to it) } ?: emptyMap())
        } catch (_: Exception) {
            toast(context, "Couldn't reach the laundry room. Try again.")
            return false
        }

        // Any error other than "none" leaves local timers, alarms and live notifications as they
        // were.
        if (!result.ok && result.error != "none") {
            toast(context, result.message ?: "That didn't work. Open Laundry and try again.")
            return false
        }

        // Done, or already done: stop being told either way.
        if (machine != null) {
            Scheduler.cancel(context, "timer.$machine")
            prefs.timers = prefs.timers - machine
            Notifier.cancelLive(context, machine)
        } else {
            // Alarm names are built from the timer keys, so the alarms are cancelled before the
            // map is emptied.
            prefs.timers.keys.forEach { m -> Scheduler.cancel(context, "timer.$m") }
            prefs.timers = emptyMap()
            Notifier.cancelAllLive(context)
        }

        toast(context, result.message ?: "Done. Your machines are free.")
        AppStore.peek()?.reloadAfterBackgroundChange()
        return true
    }

    /** Contests the request identified by [ref]. */
    fun contest(context: Context, ref: String) {
        val api = Prefs.get(context).savedApi(8000) ?: run {
            Notifier.showAnswer(context, "Open Laundry and log in to answer.")
            return
        }
        val result = try {
            api.action("/api/ask", mapOf("id" to ref, "action" to "contest"))
        } catch (_: Exception) {
            Notifier.showAnswer(context, "Couldn't reach the laundry room. Open Laundry and try again.")
            return
        }
        // A message from the server is shown in place of either default text.
        Notifier.showAnswer(context, result.message ?: if (result.ok) "Done." else "That didn't work. Open Laundry and try again.")
        AppStore.peek()?.reloadAfterBackgroundChange()
    }

    /**
     * Answer an urgent alert or a broadcast question from the notification,
     * without opening the app.
     *
     * [urgent] picks the kind: an urgent alert is acknowledged via
     * /api/urgent/answer, a broadcast is answered via /api/broadcast/respond
     * with [answer], or "safe" when none is given. The id is the part of
     * [ref] after the colon; if it is not a number nothing is sent.
     *
     * The outcome is always shown in a notification.
     */
    fun safety(context: Context, urgent: Boolean, ref: String, answer: String?) {
        // The id is whatever follows the first colon, e.g. "b:17" gives 17. A ref without a colon
        // is read whole, so "17" also gives 17, and "b:x" sends nothing.
        val id = ref.substringAfter(':').toIntOrNull() ?: return
        val api = Prefs.get(context).savedApi(8000) ?: run {
            Notifier.showAnswer(context, "Open Laundry and log in to answer.")
            return
        }
        val result = try {
            if (urgent) api.action("/api/urgent/answer", mapOf("id" to id, "action" to "ack"))
            else api.action("/api/broadcast/respond", mapOf("id" to id, "response" to (answer ?: "safe")))
        } catch (_: Exception) {
            Notifier.showAnswer(context, "Couldn't reach the server. Open Laundry and answer there. If it's life-threatening, call 112.")
            return
        }
        Notifier.showAnswer(context, result.message ?: if (result.ok) "Done." else "That didn't work. Open Laundry and try again.")
        AppStore.peek()?.reloadAfterBackgroundChange()
    }

    private fun toast(context: Context, text: String) {
        // Toasts have to be shown from the main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, tr(text), Toast.LENGTH_LONG).show()
        }
    }
}

package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineStatus
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Scheduled
import com.welrovio.laundryroom.services.Scheduler
import kotlin.math.abs

// This file is one section of the AppStore class. It covers reconciling timers with
// the server state, keeping live countdown notifications in step, and the server
// actions for machines. The members below belong to other sections of the class.
//
// fun now(): Long
// val state: LaundryState?
// var timers: Map<Int, LaundryTimer>
// var liveMachines: Set<Int>
// var permissionAlert: PermissionAlert?
// val notificationsOn: Boolean
// var liveOn: Boolean
// suspend fun perform(path: String, params: Map<String, Any?>, errors: Set<String>? = null, extra: String? = null): ActionResult?
// fun show(message: String, error: Boolean = false, delayMs: Long = 0L)
// fun setTimer(machine: Machine, since: Long, end: Long)
// fun clearTimer(id: Int)
// suspend fun syncReminders(on: Boolean = false)
// suspend fun ensureNotificationPermission(): Boolean
class AppStore(private val app: Context, private val prefs: Prefs) {

    // ─── Reconciliation ──────────────────────────────────────────────────────────

    // Single-flight: a request that arrives during a run triggers one more pass.
    private var isReconciling = false
    private var needsReconcile = false

    /**
     * The flag is set before the busy check, so a call made during a run returns at once and the
     * running loop does one more pass for it.
     */
    private suspend fun reconcile() {
        needsReconcile = true
        if (isReconciling) return
        isReconciling = true
        try {
            while (needsReconcile) {
                // Cleared before the pass, not after, so a request that arrives mid-pass still
                // causes another loop.
                needsReconcile = false
                reconcileOnce()
            }
        } finally {
            // Reset in finally so a failing pass does not block every later reconcile.
            isReconciling = false
        }
    }

    private suspend fun reconcileOnce() {
        val s = state ?: return
        // A: drop local timers for machines that are no longer ours.
        for (id in timers.keys.toList()) {
            // Iterates a copy of the keys because clearTimer changes timers.
            if (s.machines.none { it.n == id && it.isMine }) clearTimer(id)
        }
        // B: adopt server end times for our machines, and clear timers the server
        // no longer has.
        if (s.serverTimers) {
            for (mac in s.machines) {
                if (!mac.isMine) continue
                val end = mac.endMs
                // The server has no end time for this machine, so any local timer is dropped.
                if (end == null) { clearTimer(mac.n); continue }
                val existing = timers[mac.n]
                // Tolerate sub-2s drift.
                if (existing != null && abs(existing.end - end) < 2000) continue
                // Example: local end 10_000 and server end 11_500 differ by 1_500, so the timer is
                // kept; at 2_000 or more it is replaced. With no start time from the server, now
                // is used.
                setTimer(mac, mac.sinceMs ?: now(), end)
            }
        }
        // C: keep the live-notification working set in sync.
        Notifier.syncLive(app, timers)
        // C2: bring back live notifications that should be showing.
        restoreLive()
        // D: keep reminders in step with the timers.
        syncReminders()
        // E: schedule the "done" ping for other people's machines.
        syncOthersDone()
    }

    /** Schedules a "done" notification for each busy machine marked unknown whose end time
     *  is known and more than a second away. Skipped in the demo and when notifications are
     *  off; replaces all earlier "others" entries. */
    private fun syncOthersDone() {
        val s = state ?: return
        val now = now()
        val entries = if (!notificationsOn || s.isDemo) {
            emptyList()
        } else {
            s.machines.mapNotNull { mac ->
                val end = mac.endMs
                // An end one second away or less is skipped, as the ping would fire at once.
                if (mac.status != MachineStatus.Busy || !mac.unknown || end == null || end - now <= 1000) return@mapNotNull null
                Scheduled("others.${mac.n}", end, "others",
                    Texts.othersDoneTitle(mac), Texts.othersDoneBody(mac), mac.n)
            }
        }
        // An empty list clears every earlier "others" entry.
        Scheduler.replaceKind(app, "others", entries)
    }

    // When each machine's live notification was last shown.
    private val liveShownAt = HashMap<Int, Long>()

    /** Machines with a live notification: those the notifier reports, plus any shown
     *  directly in the last five seconds. */
    private fun activeLive(): Set<Int> {
        // A post made in the last five seconds counts as active even if the notifier does not
        // report it yet. Older entries are pruned here.
        val cutoff = now() - 5000
        liveShownAt.entries.removeAll { it.value < cutoff }
        return Notifier.liveMachines(app) + liveShownAt.keys
    }

    /** Posts the countdown for timers that should show one but don't. Only when the user
     *  turned live countdowns on; finished timers are skipped. */
    private fun restoreLive() {
        if (liveOn && Notifier.canNotify(app)) {
            val active = activeLive()
            for (timer in timers.values.toList()) {
                if (timer.liveShown) continue
                if (timer.end <= now()) continue
                if (active.contains(timer.machine)) continue
                startLive(timer, allowFinished = false)
            }
        }
        // Refreshed even when live countdowns are off, so the set drops machines whose
        // notifications are gone.
        liveMachines = activeLive()
    }

    /** Post the countdown — or, if `allowFinished`, the done variant — and record the
     *  attempt. Returns whether the post was delivered. */
    private fun startLive(timer: LaundryTimer, allowFinished: Boolean): Boolean {
        // A timer ending one second from now or sooner counts as finished. Example: end 800 ms
        // away gives the done variant.
        val finished = timer.end - now() <= 1000
        if (finished && !allowFinished) return false
        val shown = if (finished) Notifier.showDone(app, timer, Notifier.DoneMode.Quiet)
                    else Notifier.showLive(app, timer)
        if (shown) {
            liveShownAt[timer.machine] = now()
            // Persist liveShown, but only while it is still the same timer.
            timers[timer.machine]?.let { current ->
                if (current.end == timer.end && !current.liveShown) {
                    // The map is replaced rather than changed in place, then saved.
                    timers = timers + (timer.machine to current.copy(liveShown = true))
                    prefs.setTimers(timers)
                }
            }
        }
        liveMachines = activeLive()
        return shown
    }

    /** Shows the live countdown for a machine's timer on request. Asks for notification
     *  permission first and raises an alert if it is refused; turns live countdowns on. */
    suspend fun showLive(machine: Machine) {
        val timer = timers[machine.n] ?: return
        // Returns before liveOn is touched, so a refusal leaves the preference as it was.
        if (!ensureNotificationPermission()) { permissionAlert = PermissionAlert.Notifications; return }
        if (!liveOn) { liveOn = true; prefs.setLiveOn(true) }
        // allowFinished lets an ended timer still show its done notification.
        if (startLive(timer, allowFinished = true)) {
            show("It's in your notifications and on your lock screen.")
        } else {
            show("Couldn't show the countdown. Try again in a moment.", true)
        }
    }

    // ─── Actions ─────────────────────────────────────────────────────────────────

    /**
     * Claim a machine. On success, records the chosen duration (as "last time" for
     * next start) and, in server-timer mode, the server owns the end time. Otherwise
     * starts a local end time. Outcomes are returned for conflict cases so the
     * caller can show them.
     */
    suspend fun start(machine: Machine, minutes: Int?, takeover: Boolean = false): StartOutcome {
        // null minutes = start without a local timer.
        val s = state
        // With no state, this behaves as local-timer mode.
        val serverTimers = s?.serverTimers == true
        // A null minutes is sent as 0.
        val body: Map<String, Any?> = mapOf(
            "machine" to machine.n,
            "takeover" to takeover,
            "minutes" to (minutes ?: 0),
        )
        val errors = setOf("occupied", "reservation", "disputed")
        val result = perform("/api/checkin", body, errors)
            ?: return StartOutcome.Failed
        if (result.error == "occupied") {
            return StartOutcome.Occupied(result.who ?: "someone", result.since ?: "")
        }
        if (result.error == "reservation") {
            // The booker's name is passed only when the server asks the booker.
            return StartOutcome.Reservation(
                result.message ?: "The laundry room is reservation only right now.",
                result.canAsk == true,
                if (result.ask == "booker") result.who else null,
            )
        }
        if (result.error == "disputed") {
            show(result.message ?: "An admin will decide. You'll get a notification.")
            return StartOutcome.Failed
        }
        if (!result.ok) return StartOutcome.Failed
        if (minutes != null) {
            prefs.setDuration(machine.kind.raw, minutes)
            // In server-timer mode the end time arrives through reconcile step B.
            if (!serverTimers) {
                val start = now()
                // The Long factor keeps the multiplication out of Int range. Example: 30 minutes
                // gives 1_800_000 ms.
                setTimer(machine, start, start + minutes * 60_000L)
            }
        }
        return StartOutcome.Started
    }

    /**
     * Sets a machine's timer on the server. A positive duration is remembered for the
     * next start.
     */
    suspend fun setServerTimer(machine: Machine, minutes: Int) {
        // Zero or negative minutes are still sent, but never remembered.
        if (minutes > 0) prefs.setDuration(machine.kind.raw, minutes)
        perform("/api/timer", mapOf("machine" to machine.n, "minutes" to minutes))
    }

    /** Sends a machine's instruction text to the server. */
    suspend fun setInstruction(machine: Machine, text: String) {
        perform("/api/instruction", mapOf("machine" to machine.n, "text" to text))
    }

    /**
     * Report that your laundry was moved out. Returns true on success.
     */
    suspend fun moved(machine: Machine): Boolean {
        val result = perform("/api/moved", mapOf("machine" to machine.n))
        return result?.ok == true
    }

    /**
     * Report a machine as empty. If the report is disputed, shows the server's message.
     */
    suspend fun markEmpty(machine: Machine) {
        val errors = setOf("disputed")
        // A null result ends here with no message.
        val result = perform("/api/empty", mapOf("machine" to machine.n), errors) ?: return
        if (result.error == "disputed") {
            show(result.message ?: "An admin will decide. You'll get a notification.")
            return
        }
    }

    /** Tells the server the laundry was picked up. */
    suspend fun pickedUp(machine: Machine) {
        perform("/api/done", mapOf("machine" to machine.n))
    }

    /**
     * Returns true only when the server confirms the report. The machine field is sent only when
     * given.
     */
    suspend fun report(uid: String, kind: String, machine: Int?, why: String, reason: ReportReason = ReportReason.Other): Boolean {
        val body = mutableMapOf<String, Any>("uid" to uid, "kind" to kind, "why" to why, "reason" to reason.key)
        if (machine != null) body["machine"] = machine
        val result = perform("/api/report", body)
        return result?.reported == true
    }

    /** Blocks or unblocks another user. */
    suspend fun block(uid: String, on: Boolean) {
        perform("/api/block", mapOf("uid" to uid, "on" to on))
    }

}

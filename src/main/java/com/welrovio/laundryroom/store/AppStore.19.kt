package com.welrovio.laundryroom.store

import android.Manifest
import android.content.Context
import android.os.Build
import com.welrovio.laundryroom.data.BookingPlan
import com.welrovio.laundryroom.data.ServerClock
import com.welrovio.laundryroom.services.CalendarSync
import com.welrovio.laundryroom.services.InboxWorker
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Scheduled
import com.welrovio.laundryroom.services.Scheduler

class AppStore private constructor(private val app: Context) {
    companion object {
        @Volatile private var instance: AppStore? = null
        /**
         * Double-checked locking: the volatile field is read once without the lock, then again
         * inside it, so only one instance is ever built. Keeps the application context so the
         * singleton never holds an Activity.
         */
        fun get(context: Context): AppStore = instance ?: synchronized(this) {
            instance ?: AppStore(context.applicationContext).also { instance = it }
        }
        fun peek(): AppStore? = instance
    }

    private var clock: ServerClock? = null
    private var lastPlans: List<BookingPlan>? = null
    private var permissionRequester: (suspend (List<String>) -> Boolean)? = null
    private val prefs = Prefs(app)
    private val liveShownAt = HashMap<Int, Long>()

    /** Turns the bookings into scheduled reminders, alarms and calendar
     *  entries. Does nothing when the plans are unchanged since the last run,
     *  unless `force` is set. */
    private suspend fun syncReminders(force: Boolean = false) {
        val s = state ?: return
        val clock = clock ?: return
        val plans = s.bookings.mapNotNull { b ->
            val start = clock.millis(b.dayKey, b.from) ?: return@mapNotNull null
            // The plan's end is always one hour after its start (60 * 60 * 1000 = 3,600,000 ms),
            // whatever `until` says.
            BookingPlan(b.id, b.machineName, start, start + 60 * 60 * 1000L, b.from, b.until, b.releaseAt, b.used)
        }
        // Bookings whose start cannot be resolved by the clock are already dropped here, so they
        // never change this comparison.
        if (!force && plans == lastPlans) return
        lastPlans = plans

        // Demo data has no real alarms behind it.
        if (s.isDemo) {
            // Empty lists clear any reminders or alarms still scheduled from an earlier run.
            Scheduler.replaceKind(app, "booking", emptyList())
            Scheduler.replaceKind(app, "bookingAlarm", emptyList())
            return
        }

        val now = now()
        val lead = s.rules.remind

        // Heads-up notification (opt-in, like other reminders).
        val heads = if (!notificationsOn) emptyList() else plans.mapNotNull { p ->
            if (p.used) return@mapNotNull null
            // The lead is in minutes. For a 10:00 start and a 15-minute lead, this fires at 9:45.
            // It is only scheduled if that is more than 1 s away.
            val at = p.start - lead * 60_000L
            p.takeIf { at - now > 1000 }?.let {
                Scheduled("booking.${p.id}", at, "booking",
                    "${p.machineName} at ${p.from}",
                    "Your laundry slot starts in $lead minutes. Start by ${p.releaseAt}, or the slot is released.",
                    p.id)
            }
        }
        Scheduler.replaceKind(app, "booking", heads)

        // Start-of-booking alarm (its own opt-in and its own lead time).
        val lead2 = bookingAlarmLead
        val alarms = if (!bookingAlarmOn) emptyList() else plans.mapNotNull { p ->
            if (p.used) return@mapNotNull null
            val at = p.start - lead2 * 60_000L
            // Alarms need more than 5 s of margin, not 1 s. With a lead of 0, they fire at the
            // slot start.
            p.takeIf { at - now > 5_000 }?.let {
                Scheduled("bookingAlarm.${p.id}", at, "bookingAlarm",
                    "${p.machineName} at ${p.from}",
                    if (lead2 == 0) "Your laundry slot starts now. Start by ${p.releaseAt}, or the slot is released."
                    else "Your laundry slot starts in $lead2 minutes.",
                    p.id)
            }
        }
        Scheduler.replaceKind(app, "bookingAlarm", alarms)

        if (!calendarSyncOn) return
        val synced = io { CalendarSync.sync(app, plans, s.title) }
        if (!synced) show("There's no calendar on this phone to add bookings to. Add an account in your calendar app first.", true)
    }

    // --- Settings --------------------------------------------------------

    /** Make sure the OS notification switch is on before turning notifications
     *  on -- ask for it once if not. Returns whether the app may notify now. */
    private suspend fun ensureNotificationPermission(): Boolean {
        if (Notifier.canNotify(app)) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The prompt's result is ignored, and the check below decides. Below Android 13 there
            // is no runtime prompt, so the check just repeats the first one.
            permissionRequester?.invoke(listOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        return Notifier.canNotify(app)
    }

    suspend fun changeNotifications(on: Boolean) {
        // When permission is refused, the setting is left unchanged and only the alert is shown.
        if (on && !ensureNotificationPermission()) {
            setPermissionAlert(PermissionAlert.Notifications)
            return
        }
        setNotificationsOn(on); prefs.setNotificationsOn(on)
        if (on && !demoSession) InboxWorker.schedule(app) else InboxWorker.cancel(app)
        if (on) registerPushIfDue(force = true) else unregisterPush()
        syncReminders(force = true)
        syncOthersDone()
    }

    suspend fun changeDoneAlarm(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            setPermissionAlert(PermissionAlert.Notifications)
            return
        }
        setDoneAlarmOn(on); prefs.setDoneAlarmOn(on)
        rearmTimers()
    }

    suspend fun changeBookingAlarm(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            setPermissionAlert(PermissionAlert.Notifications)
            return
        }
        setBookingAlarmOn(on); prefs.setBookingAlarmOn(on)
        syncReminders(force = true)
    }

    suspend fun changeBookingAlarmLead(minutes: Int) {
        setBookingAlarmLead(minutes); prefs.setBookingAlarmLead(minutes)
        syncReminders(force = true)
    }

    suspend fun changeLive(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            setPermissionAlert(PermissionAlert.Notifications)
            return
        }
        setLiveOn(on); prefs.setLiveOn(on)
        if (on) {
            // Loops over a copy, so changes to `timers` during `startLive` don't disturb the loop.
            for (t in timers.values.toList()) startLive(t, allowFinished = true)
        } else {
            Notifier.cancelAllLive(app)
            // Forgets when each live notification was shown, so turning it back on starts fresh.
            liveShownAt.clear()
        }
        setLiveMachines(activeLive())
    }

    suspend fun changeCalendarSync(on: Boolean) {
        if (!on) {
            // Switching off removes the upcoming entries this app added.
            io { CalendarSync.removeUpcoming(app) }
        } else if (!CalendarSync.hasAccess(app)) {
            permissionRequester?.invoke(CalendarSync.PERMISSIONS)
            if (!CalendarSync.hasAccess(app)) {
                setPermissionAlert(PermissionAlert.Calendar)
                return
            }
        }
        setCalendarSyncOn(on); prefs.setCalendarSyncOn(on)
        syncReminders(force = true)
    }

}

/*
 * Keeps a persisted list of Scheduled items in Prefs and mirrors each one as an AlarmManager
 * broadcast to AlarmReceiver, identified by the item's key. The mutating calls (set, cancel,
 * replaceKind, cancelAll, rearm) update the stored list under the object's lock and arm or disarm
 * the matching alarms. When an alarm goes off, fire takes the item out of the list and dispatch
 * routes it by kind to Notifier. Items for other users' machines re-read the machine state and may
 * store themselves again through set. Because the stored list, not AlarmManager, is the record,
 * rearm can rebuild every alarm from it.
 */
package com.welrovio.laundryroom.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.welrovio.laundryroom.MainActivity
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineStatus
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.double
import com.welrovio.laundryroom.data.str
import com.welrovio.laundryroom.store.Prefs

/**
 * Persisted future alarms, all delivered through AlarmReceiver. The stored list lets
 * them be re-armed after they are lost (see [rearm]).
 */
object Scheduler {
  /** Whether firing the item with this key needs a network call. */
  fun needsNetwork(key: String): Boolean = key.startsWith("others.")
  const val ACTION_FIRE = "com.welrovio.laundryroom.FIRE"
  const val EXTRA_KEY = "key"
  private const val STORE = "scheduled"

  const val KIND_TIMER = "timer"
  const val KIND_BOOKING = "booking"
  /** Booking reminder delivered as an alarm, gated by its own setting. */
  const val KIND_BOOKING_ALARM = "bookingAlarm"

  /** Another user's machine finishing. */
  const val KIND_OTHERS = "others"

  // ── "Done in others" history ────────────────────────────────────────────
  // Titles of machines whose finish was already announced, with the time it was shown.
  private const val OTHERS_SHOWN = "othersShown"
  // Entries older than three hours are dropped.
  private const val OTHERS_KEEP_MS = 3 * 60 * 60_000L

  /** Titles already announced as finished within [OTHERS_KEEP_MS]. */
  fun othersShownTitles(context: Context): Set<String> {
    // Entries with no readable "at" count as 0, so they always fall before the cutoff and are
    // dropped.
    val cutoff = System.currentTimeMillis() - OTHERS_KEEP_MS
    return Prefs.get(context).readList(OTHERS_SHOWN)
      .filter { (it.double("at")?.toLong() ?: 0L) > cutoff }
      .mapNotNull { it.str("title") }
      .toSet()
  }

  private fun load(context: Context): List<Scheduled> =
    Prefs.get(context).readList(STORE).mapNotNull { Scheduled.from(it) }

  private fun save(context: Context, items: List<Scheduled>) {
    Prefs.get(context).writeList(STORE, items.map { it.toJson() })
  }

  /**
   * All requests share code 0, so the data URI carries the key into the intent's identity:
   * different keys get separate PendingIntents, and the same key always yields the same one, which
   * lets arm replace an alarm and disarm find it. Uri.encode keeps a key containing slashes as one
   * path segment.
   */
  private fun pending(context: Context, key: String): PendingIntent =
    PendingIntent.getBroadcast(context, 0,
      Intent(context, AlarmReceiver::class.java).setAction(ACTION_FIRE)
        .setData(Uri.parse("laundry://fire/${Uri.encode(key)}")).putExtra(EXTRA_KEY, key),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  // ── Mutations ────────────────────────────────────────────────────────────

  /** Insert/replace by key and arm the alarm. */
  @Synchronized fun set(context: Context, item: Scheduled) {
    // Filtering before appending means a key is never stored twice; a replaced item moves to the
    // end of the list.
    save(context, load(context).filterNot { it.key == item.key } + item)
    arm(context, item)
  }

  @Synchronized fun cancel(context: Context, key: String) {
    // The list is only rewritten when the key is present, but disarm always runs, so a stray alarm
    // is cancelled even without a stored item.
    if (load(context).any { it.key == key }) save(context, load(context).filterNot { it.key == key })
    disarm(context, key)
  }

  /** Replace all stored items of one kind with [wanted], arming and disarming only what
   *  changed. Does nothing when the set is unchanged. */
  @Synchronized fun replaceKind(context: Context, kind: String, wanted: List<Scheduled>) {
    val stored = load(context)
    val current = stored.filter { it.kind == kind }
    // Both sides are compared as sets, so order and repeats don't matter.
    if (current.toSet() == wanted.toSet()) return
    val byKey = wanted.associateBy { it.key }
    // Disarms items whose key is no longer wanted or whose value changed. For current {a@10, b@20}
    // and wanted {b@25, c@30}, a and b are disarmed here, and b and c are armed below.
    current.forEach { if (byKey[it.key] != it) disarm(context, it.key) }
    val curByKey = current.associateBy { it.key }
    wanted.forEach { if (curByKey[it.key] != it) arm(context, it) }
    save(context, stored.filterNot { it.kind == kind } + wanted)
  }

  @Synchronized fun cancelAll(context: Context) {
    load(context).forEach { disarm(context, it.key) }
    save(context, emptyList())
  }

  /**
   * Re-arm every future item and drop past-due ones; past-due timers are still dispatched.
   */
  @Synchronized fun rearm(context: Context) {
    val now = System.currentTimeMillis()
    // An item due exactly now (at == now) counts as due.
    val (due, future) = load(context).partition { it.at <= now }
    save(context, future)
    future.forEach { arm(context, it) }
    // Due bookings and others items are dropped without being shown; only timers are still
    // delivered.
    due.forEach { if (it.kind == KIND_TIMER) dispatch(context, it) }
  }

  // ── Delivery ─────────────────────────────────────────────────────────────

  fun fire(context: Context, key: String) {
    // Remove the item under the lock, then deliver it outside.
    val item = synchronized(this) {
      // The return leaves fire entirely when the key is gone, for example after a cancel or an
      // earlier firing of the same key.
      val found = load(context).find { it.key == key } ?: return
      save(context, load(context).filterNot { it.key == key })
      found
    }
    // Runs outside the lock, so the network read in othersDone doesn't block the other scheduler
    // calls.
    dispatch(context, item)
  }

  private fun dispatch(context: Context, item: Scheduled) {
    val prefs = Prefs.get(context)
    when (item.kind) {
      KIND_BOOKING -> if (prefs.notificationsOn)
        Notifier.showReminder(context, item.ref, item.title, item.body)
      KIND_BOOKING_ALARM -> if (prefs.bookingAlarmOn)
        Notifier.showBookingAlarm(context, item.ref, item.title, item.body)
      KIND_TIMER -> {
        // Only finish a timer that still exists and ends within 30s from now.
        val timer: LaundryTimer? = prefs.timers[item.ref]
        // The 30s slack tolerates an early alarm. For a timer ending at now+20s, Notifier.finish
        // is called; if it was extended to now+60s, nothing is shown.
        if (timer != null && timer.end <= System.currentTimeMillis() + 30_000)
          Notifier.finish(context, timer)
      }
      KIND_OTHERS -> if (prefs.notificationsOn) othersDone(context, prefs, item)
    }
  }

  /**
   * Re-reads the machine's state when the alarm fires. A machine that is no longer busy
   * with an unknown user is skipped; one that still runs past 30s from now is rescheduled
   * to its new end. If the state can't be read, the stored title and body are shown.
   */
  private fun othersDone(context: Context, prefs: Prefs, item: Scheduled) {
    val now = System.currentTimeMillis()
    var machine: Machine? = null
    try {
      // Any exception leaves machine null, so the stored title and body are shown instead.
      machine = prefs.savedApi(6000)?.state(null)?.machines?.find { it.n == item.ref }
    } catch (e: Exception) {
    }

    var title = item.title
    var body = item.body
    if (machine != null) {
      // Returns without showing anything or adding to the history.
      if (machine.status != MachineStatus.Busy || !machine.unknown) {
        return
      }
      title = Texts.othersDoneTitle(machine)
      body = Texts.othersDoneBody(machine)
      val endMs = machine.endMs
      // For an end 5 minutes away, the item is stored again at endMs with fresh texts; an end
      // within 30s is announced now.
      if (endMs != null && endMs > now + 30_000) {
        set(context, item.copy(at = endMs, title = title, body = body)); return
      }
    }

    Notifier.showOthersDone(context, item.ref, title, body)
    // Prunes the history with the same three-hour rule as othersShownTitles, then appends this
    // title with the current time.
    val prevCutoff = now - OTHERS_KEEP_MS
    val kept = prefs.readList(OTHERS_SHOWN).filter { (it.double("at")?.toLong() ?: 0L) > prevCutoff }
    prefs.writeList(OTHERS_SHOWN, kept + mapOf("title" to title, "at" to now))
  }

  // ── Arming ───────────────────────────────────────────────────────────────

  private fun arm(context: Context, item: Scheduled) {
    val am = context.getSystemService(AlarmManager::class.java) ?: return
    val intent = pending(context, item.key)
    // Before Android S, exact alarms need no special permission, so canExact is always true there.
    val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    fun show() = PendingIntent.getActivity(context, 0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Booking alarms, and timers when the done alarm is on outside demo mode, use
    // setAlarmClock; everything else gets a plain exact alarm. Without exact-alarm
    // permission all fall back to an inexact one.
    val prefs = Prefs.get(context)
    val wantsAlarm = when (item.kind) {
      KIND_BOOKING_ALARM -> true
      KIND_TIMER -> prefs.doneAlarmOn && !prefs.inDemo
      else -> false
    }
    try {
      when {
        // Without exact-alarm permission, every kind uses this inexact call.
        !canExact -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
        !wantsAlarm -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
        else -> am.setAlarmClock(AlarmManager.AlarmClockInfo(item.at, show()), intent)
      }
    } catch (e: SecurityException) {
      // If an exact call is still refused, the alarm falls back to the inexact one.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
    }
  }

  private fun disarm(context: Context, key: String) {
    // Cancelling works because pending rebuilds the same PendingIntent for the key.
    context.getSystemService(AlarmManager::class.java)?.cancel(pending(context, key))
  }
}

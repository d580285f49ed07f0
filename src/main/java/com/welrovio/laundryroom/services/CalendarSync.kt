package com.welrovio.laundryroom.services

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.welrovio.laundryroom.data.BookingPlan
import com.welrovio.laundryroom.store.Prefs
import java.util.TimeZone

/**
 * Keeps bookings in the phone's own calendar: one event per booking.
 *
 * The phone stores which event each booking became, so a second sync never writes
 * the same booking twice, and a booking that is gone can have its event removed.
 */
object CalendarSync {

    val PERMISSIONS: List<String> =
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    fun hasAccess(context: Context): Boolean =
        PERMISSIONS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Mirrors [plans] into the calendar. Returns false if there was no writable
     * calendar to put a new event in, so the caller can try again later.
     *
     * With no permission this does nothing and reports success.
     */
    @Synchronized
    fun sync(context: Context, plans: List<BookingPlan>, room: String): Boolean {
        // Reports success so the caller does not keep retrying without calendar access.
        if (!hasAccess(context)) return true
        val prefs = Prefs.get(context)
        val resolver = context.contentResolver
        // A working copy that the finally block always writes back, including after an early
        // return or an exception.
        val written = prefs.calendarEvents.toMutableMap()
        val now = System.currentTimeMillis()
        return try {
            // Events for bookings that are gone are forgotten; those that have
            // not ended yet are also removed from the calendar, while past
            // ones stay.
            val liveKeys = plans.mapTo(mutableSetOf()) { it.id.toString() }
            // Loops over a snapshot, because entries are removed from written during the loop.
            written.toMap().forEach { (key, id) ->
                if (key !in liveKeys) {
                    // If the user already deleted the event, the booking is only forgotten here.
                    val end = eventTimes(resolver, id)?.second
                    if (end != null && end > now) delete(resolver, id)
                    written.remove(key)
                }
            }

            var calendarId: Long? = null
            for (plan in plans) {
                val key = plan.id.toString()
                // Skip bookings whose event is still in the calendar.
                val alreadyThere = written[key]?.let { eventTimes(resolver, it) != null } ?: false
                if (alreadyThere) continue

                // The calendar is looked up only when a new event is needed, and at most once per
                // sync.
                if (calendarId == null) calendarId = writableCalendar(resolver)
                // Events inserted earlier in this loop stay recorded, because finally still runs.
                val target = calendarId ?: return false
                val row = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, target)
                    put(CalendarContract.Events.TITLE, "Laundry: ${plan.machineName}")
                    put(CalendarContract.Events.EVENT_LOCATION, room)
                    put(
                        CalendarContract.Events.DESCRIPTION,
                        "Booked in the Laundry app. Start by ${plan.releaseAt}, or the slot is released.",
                    )
                    put(CalendarContract.Events.DTSTART, plan.start)
                    put(CalendarContract.Events.DTEND, plan.end)
                    // The calendar provider needs a time zone for events that are not all-day.
                    put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                }
                val eventId = resolver.insert(CalendarContract.Events.CONTENT_URI, row)
                    ?.lastPathSegment
                    ?.toLongOrNull()
                // If the insert gives no id, the booking is not recorded and is tried again on the
                // next sync.
                if (eventId != null) written[key] = eventId
            }
            true
        } catch (_: Exception) {
            // Something blocked one of the writes. Everything that landed is stored,
            // so the next sync starts from what actually happened.
            true
        } finally {
            prefs.calendarEvents = written
        }
    }

    /**
     * Removes the events written for bookings that have not started yet, and
     * forgets all written events.
     */
    @Synchronized
    fun removeUpcoming(context: Context) {
        val prefs = Prefs.get(context)
        if (hasAccess(context)) {
            val resolver = context.contentResolver
            val now = System.currentTimeMillis()
            try {
                prefs.calendarEvents.values.forEach { id ->
                    val start = eventTimes(resolver, id)?.first
                    // Events that have started or ended stay in the calendar.
                    if (start != null && start > now) delete(resolver, id)
                }
            } catch (_: Exception) {
                // Forgetting the events matters more than the cleanup finishing.
            }
        }
        // Runs even without calendar access, so the stored ids are always dropped.
        prefs.calendarEvents = emptyMap()
    }

    /** Start and end of an event we wrote, or null if it has been deleted from the calendar. */
    private fun eventTimes(resolver: ContentResolver, eventId: Long): Pair<Long, Long>? {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        return resolver.query(
            uri,
            arrayOf(
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DELETED,
            ),
            null,
            null,
            null,
        )?.use { c ->
            if (!c.moveToFirst() || c.getInt(2) != 0) null else c.getLong(0) to c.getLong(1)
        }
    }

    /** Only ever called for events this app wrote. */
    private fun delete(resolver: ContentResolver, eventId: Long) {
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null)
    }

    /**
     * Which calendar to write into, among those with at least contributor access:
     * a visible primary calendar if there is one, else the first visible one,
     * else the first one found.
     */
    private fun writableCalendar(resolver: ContentResolver): Long? {
        val cursor = resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.VISIBLE,
            ),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        ) ?: return null
        cursor.use { c ->
            var primary: Long? = null
            var visible: Long? = null
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val isPrimary = c.getInt(1) == 1
                val isVisible = c.getInt(2) == 1
                // With A hidden, B visible and C visible and primary, C is picked. Without C, B is
                // picked. With only A, A is picked.
                if (isPrimary && isVisible) return id
                // Here primary keeps the first visible calendar and visible keeps the first
                // calendar of any kind.
                if (isVisible && primary == null) primary = id
                if (visible == null) visible = id
            }
            // Null when no calendar has contributor access.
            return primary ?: visible
        }
    }
}

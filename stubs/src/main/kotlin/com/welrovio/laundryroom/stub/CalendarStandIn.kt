/*
 * Stand-in for the phone's calendar, used under Robolectric, where no calendar provider answers:
 * a ContentProvider for `CalendarContract.AUTHORITY` that keeps the calendars and events tables in
 * an in-memory SQLite database, under the column names of `CalendarContract`. It answers what a
 * calendar app's provider answers to queries, inserts and deletes of `calendars`, `events` and
 * `events/<id>`. Tests put it in with
 * `Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)`
 * and add a calendar the way a calendar account would.
 */
package com.welrovio.laundryroom.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class CalendarStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.IS_PRIMARY} INTEGER DEFAULT 0, ${Calendars.VISIBLE} INTEGER DEFAULT 1, " +
                "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER DEFAULT ${Calendars.CAL_ACCESS_OWNER})",
        )
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, " +
                "${Events.EVENT_LOCATION} TEXT, ${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.EVENT_TIMEZONE} TEXT, ${Events.DELETED} INTEGER DEFAULT 0)",
        )
        return true
    }

    /** The table a URI names, and the row id when it names one row. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val s = uri.pathSegments
        val table = s.firstOrNull()?.takeIf { it == "calendars" || it == "events" } ?: throw IllegalArgumentException("Unknown URI $uri")
        return table to s.getOrNull(1)?.toLong()
    }

    /** [selection] narrowed to the row [id] when the URI names one. */
    private fun where(id: Long?, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> =
        if (id == null) selection to args
        else listOfNotNull(selection?.let { "($it)" }, "_id = ?").joinToString(" AND ") to (args.orEmpty().toList() + id.toString()).toTypedArray()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (table, id) = target(uri)
        val (sel, selArgs) = where(id, selection, args)
        return db.query(table, projection, sel, selArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow(target(uri).first, null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (table, id) = target(uri)
        val (sel, selArgs) = where(id, selection, args)
        return db.delete(table, sel, selArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (table, id) = target(uri)
        val (sel, selArgs) = where(id, selection, args)
        return db.update(table, values, sel, selArgs)
    }

    override fun getType(uri: Uri): String? = null
}

package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.Servers
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings and state kept across restarts, backed by a plain SharedPreferences.
 */
class Prefs private constructor(context: Context) {

    /**
     * Changing this file name leaves every stored setting and token behind.
     */
    private val sp = context.getSharedPreferences("laundry", Context.MODE_PRIVATE)

    // Identity. A stored server is rewritten to its current address when it differs.
    var server: String?
        get() {
            val u = sp.getString("server", null) ?: return null
            val current = Servers.current(u, AppConfig.DEFAULT_SERVER)
            // The getter writes back, so reading the server can change stored state.
            if (current != u) sp.edit().putString("server", current).apply()
            return current
        }
        set(value) = sp.edit().putString("server", value).apply()

    // Sealed at rest (see TokenVault).
    var token: String?
        get() = sp.getString("token", null)?.let { TokenVault.open(it) }
        set(value) {
            // Null removes the key, so the getter returns null without calling TokenVault.open.
            if (value == null) sp.edit().remove("token").apply()
            else sp.edit().putString("token", TokenVault.seal(value)).apply()
        }

    var didShowSetup: Boolean by flag("didShowSetup", false)

    // Whether we've already asked for a room once.
    var roomAsked: Boolean by flag("roomAsked", false)

    var notificationsOn: Boolean by flag("notifications", false)

    /** Switch for "your cycle finished" alerts. Off by default. */
    var doneAlarmOn: Boolean by flag("doneAlarm", false)

    /** Switch for alarms before upcoming bookings. */
    var bookingAlarmOn: Boolean by flag("bookingAlarm", false)
    /** Minutes of warning before a booking (default 5). */
    var bookingAlarmLead: Int
        get() = sp.getInt("bookingAlarmLead", 5)
        set(value) = sp.edit().putInt("bookingAlarmLead", value).apply()

    var calendarSyncOn: Boolean by flag("calendarSync", false)

    var classicTimer: Boolean by flag("classicTimer", false)
    var liveOn: Boolean by flag("live", true)
    var showAdminTab: Boolean by flag("showAdminTab", false)

    /** Download and prompt for new APKs. On by default. */
    var autoUpdateOn: Boolean by flag("autoUpdate", true)

    // Appearance settings, stored as JSON.
    var appearanceJson: String?
        get() = sp.getString("appearance", null)
        set(value) = sp.edit().putString("appearance", value).apply()

    /** The release notes version the user last saw. Null until the first one is seen. */
    var whatsNewSeen: String?
        get() = sp.getString("whatsNewSeen", null)
        set(value) = sp.edit().putString("whatsNewSeen", value).apply()

    /** Push registration token; null until one is stored. */
    var pushToken: String?
        get() = sp.getString("pushToken", null)
        set(value) = sp.edit().putString("pushToken", value).apply()

    /** Timestamp stored alongside [pushToken]. */
    var pushTokenAt: Long
        get() = sp.getLong("pushTokenAt", 0L)
        set(value) = sp.edit().putLong("pushTokenAt", value).apply()

    var lastUpdateCheck: Long
        get() = sp.getLong("lastUpdateCheck", 0L)
        set(value) = sp.edit().putLong("lastUpdateCheck", value).apply()

    // Whether the saved token is the demo token.
    val inDemo: Boolean get() = ApiClient.isDemoToken(token)

    var downloadedUpdateSha: String?
        get() = sp.getString("downloadedUpdateSha", null)
        set(value) = sp.edit().putString("downloadedUpdateSha", value).apply()

    fun duration(kind: String): Int? {
        // -1 marks an unset value. Zero or negative stored minutes also read as null, so
        // setDuration(kind, 0) effectively clears it.
        val value = sp.getInt("duration.$kind", -1)
        return value.takeIf { it > 0 }
    }

    fun setDuration(kind: String, minutes: Int) =
        sp.edit().putInt("duration.$kind", minutes).apply()

    // Reported timers, keyed by machine.
    var timers: Map<Int, LaundryTimer>
        get() = readList("timers").mapNotNull { LaundryTimer.from(it) }.associateBy { it.machine }
        set(value) = writeList("timers", value.values.map { it.toJson() })

    // Calendar event ids by key; entries whose id isn't a number are skipped.
    var calendarEvents: Map<String, Long>
        get() {
            val map = sp.getString("calendarEvents", null)?.let { Json.parseObject(it) } ?: return emptyMap()
            // Only Double values survive the cast, and toLong drops any fraction, so 12.7 becomes
            // 12.
            return map.entries.mapNotNull { (key, value) -> (value as? Double)?.let { key to it.toLong() } }.toMap()
        }
        set(value) = sp.edit().putString("calendarEvents", Json.stringify(value)).apply()

    fun readList(key: String): List<Map<String, Any?>> {
        val text = sp.getString(key, null) ?: return emptyList()
        // Unparseable or non-list JSON reads as an empty list rather than throwing. Elements that
        // aren't objects are dropped.
        val parsed = try { Json.parse(text) as? List<*> } catch (e: Exception) { null }
        @Suppress("UNCHECKED_CAST")
        return parsed?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
    }

    fun writeList(key: String, list: List<Map<String, Any?>>) =
        sp.edit().putString(key, Json.stringify(list)).apply()

    /** The client to resume with, or null when there isn't one worth trying. */
    fun savedApi(timeoutMs: Int = 15000): ApiClient? {
        // Both server and token must be present. If either is missing, there is no client to
        // resume with.
        val s = server ?: return null
        val t = token ?: return null
        return ApiClient(s, t, timeoutMs)
    }

    // Boolean preference delegate backed by [sp].
    private fun flag(key: String, default: Boolean) =
        object : ReadWriteProperty<Prefs, Boolean> {
            // The key is fixed when the delegate is made and the property name is ignored, so
            // renaming a property keeps its stored value.
            override fun getValue(thisRef: Prefs, property: KProperty<*>) =
                sp.getBoolean(key, default)
            override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Boolean) {
                sp.edit().putBoolean(key, value).apply()
            }
        }

    // Process-wide singleton.
    companion object {
        @Volatile private var instance: Prefs? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside stops two threads building separate instances.
         */
        fun get(context: Context): Prefs = instance ?: synchronized(this) {
            // The application context is kept, so the singleton never holds on to an Activity.
            instance ?: Prefs(context.applicationContext).also { instance = it }
        }
    }
}

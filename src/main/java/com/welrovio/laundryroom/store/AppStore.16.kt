package com.welrovio.laundryroom.store

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.Ask
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineKind
import com.welrovio.laundryroom.data.ModerationOverview
import com.welrovio.laundryroom.data.UsageReport

@SuppressLint("StaticFieldLeak")
class AppStore private constructor(app: Context) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppStore? = null
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // Double-checked under the lock so concurrent first calls build only one instance;
                // holding the application context keeps no Activity alive in the static field.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }
        /** null until get has been called once. */
        fun peek(): AppStore? = instance
    }

    private val prefs = Prefs(app)

    // ── Admin ──
    var moderation by mutableStateOf<ModerationOverview?>(null)
        private set
    var moderationError by mutableStateOf<String?>(null)
        private set
    var usage by mutableStateOf<UsageReport?>(null)
        private set
    var usageError by mutableStateOf<String?>(null)
        private set
    var usageMissing by mutableStateOf(false)
        private set
    /** How many days the usage report covers; loadUsage uses it when no count is given. */
    var usageDays by mutableStateOf(30)
        private set

    suspend fun nudge(machine: Machine) {
        perform("/api/nudge", mapOf("machine" to machine.n))
    }

    suspend fun answer(ask: Ask, action: Ask.Action, why: String? = null) {
        val body = mutableMapOf<String, Any>("id" to ask.id, "action" to action.key)
        if (why != null) body["why"] = why
        perform("/api/ask", body)
        if (isAdmin && adminOverview != null) loadAdmin()
        if (isAdmin && moderation != null) loadModeration()
        // Only views that are already loaded are reloaded; cleaning is reloaded only for ask ids
        // with the "c:" or "cn:" prefix.
        if (cleaning != null && (ask.id.startsWith("c:") || ask.id.startsWith("cn:"))) loadCleaning()
        if (messageBoard != null &&
            ask.kind in setOf("reveal", "report", "appeal", "approve", "moderated")
        ) loadBoard()
    }

    // ── Moderation ──

    /**
     * Pull the moderation overview. Admin only; quietly does nothing for anyone else
     * or when there is no API client.
     */
    suspend fun loadModeration() {
        val a = api ?: return
        if (!isAdmin) return
        try {
            val j = io { a.getJson("/api/admin/moderation") }
            moderation = j?.let { ModerationOverview.from(it) }
            // A null body is treated as the endpoint being absent, so the overview is cleared and
            // this message is shown.
            moderationError = if (moderation == null) "The server doesn't have this yet." else null
        } catch (e: ApiException) {
            // An Unauthorized response ends the session instead of showing an error.
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else moderationError = e.message
        }
    }

    /** Run any moderation action through the one endpoint, then reload the moderation
     *  overview and, if it is loaded, the message board. */
    suspend fun moderationAct(body: Map<String, Any>) {
        perform("/api/admin/moderation", body)
        loadModeration()
        if (messageBoard != null) loadBoard()
    }

    // ── Booking ──
    suspend fun requestWalkin(machine: Machine) {
        perform("/api/walkin", mapOf("machine" to machine.n))
    }
    suspend fun book(hour: Int, machine: Int) {
        // Booking silently does nothing without state; the day always comes from the board
        // currently shown.
        val s = state ?: return
        perform("/api/book", mapOf("day" to s.board.day, "hour" to hour, "machine" to machine))
    }
    suspend fun cancelBooking(id: Int) {
        perform("/api/cancel", mapOf("id" to id))
    }

    // ── Profile / inbox ──
    suspend fun rename(name: String) {
        perform("/api/name", mapOf("name" to name), success = "Name saved.")
    }
    suspend fun dismiss(item: InboxItem) {
        val a = api ?: return
        // The item is removed locally before the server call, so it disappears at once even if the
        // call fails.
        state = state?.let { s -> s.copy(inbox = s.inbox.filterNot { it.id == item.id }) }
        // A failed call is ignored; the refresh below brings back whatever the server still has.
        try { io { a.action("/api/seen", mapOf("ids" to listOf(item.id))) } } catch (e: ApiException) {}
        refresh()
    }

    // ── Duration ──
    fun defaultMinutes(kind: MachineKind): Int {
        // The server's timer default wins; otherwise a stored duration for this kind,
        // falling back to a built-in one per kind.
        state?.settings?.let { return it.timerDefault.coerceIn(1, maxTimerMinutes) }
        val base = when (kind) {
            MachineKind.Washer -> 45
            MachineKind.Dryer -> 60
            MachineKind.Cabinet -> 90
        }
        // With no stored duration, a Dryer gets 60 minutes; a stored or built-in value is always
        // clamped to 1..maxTimerMinutes.
        return (prefs.duration(kind.raw) ?: base).coerceIn(1, maxTimerMinutes)
    }

    // ── Admin ──
    suspend fun claimAdmin(code: String): Boolean {
        // A null result from perform counts as a failed claim.
        val r = perform("/api/admin/claim", mapOf("code" to code)) ?: return false
        return r.ok
    }

    fun changeShowAdminTab(on: Boolean) {
        showAdminTab = on
        prefs.showAdminTab = on
        // Hiding the tab while it is selected moves to You, so the selection never points at a
        // hidden tab.
        if (!on && tab == AppTab.Admin) tab = AppTab.You
    }

}

package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.RaPicker
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.services.SafetyWidgets

class AppStore private constructor(private val app: Context) {

    /** The RA picker from /api/safety/ras; null until loaded or when the server sends nothing. */
    var raPicker by mutableStateOf<RaPicker?>(null)
        private set

    /** Send a cleaning notice, then reload the cleaning card. */
    suspend fun sendCleaningNotice(to: String?, group: Int?, text: String?): Boolean {
        val result = perform("/api/cleaning/notify", mapOf("to" to to, "group" to group, "text" to text))
        // Reloads even when the send returned no result or a failed one.
        loadCleaning()
        return result?.ok == true
    }

    /** Report a room fault, then refresh. */
    suspend fun saveRoomFault(url: String?) {
        perform("/api/fault/room", mapOf("url" to url))
        refresh()
    }

    /** Set the fault on a facility, then refresh (and reload the admin view when it's loaded). */
    suspend fun setFacilityFault(facility: String?, url: String?) {
        perform("/api/admin/facilities", mapOf("action" to "fault", "facility" to facility, "url" to url))
        refresh()
        // The admin view is reloaded only when it was already loaded, so a fault never triggers a
        // first admin fetch.
        if (adminOverview != null) loadAdmin()
    }

    /** Admin facility management: post the body, then refresh. */
    suspend fun facilityAdmin(body: Map<String, Any?>?): Boolean {
        val ok = adminAct("/api/admin/facilities", body)
        refresh()
        return ok
    }

    /** Load the RA picker; a lost login leaves, other errors show a banner. */
    suspend fun loadRaPicker() {
        val api = api ?: return
        try {
            val map = io { api.getJson("/api/safety/ras") }
            raPicker = if (map != null) RaPicker.from(map) else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) {
                leave()
            } else {
                show(e.message ?: "Couldn't load the list.", true)
            }
        }
    }

    /** Save the chosen RAs, then reload the Safety page. */
    suspend fun saveRas(ids: List<String>?): Boolean {
        val result = perform("/api/safety/ras", mapOf("ids" to ids))
        loadSafety()
        return result?.ok == true
    }

    /** Switch to the Safety page, optionally focused on one broadcast, and load it. */
    fun openSafety(broadcast: Int? = null) {
        tab = AppTab.Floor
        floorPage = FloorPage.Safety
        safetyFocus = broadcast
        launch { loadSafety() }
    }

    /** The safety card the widgets last saved. */
    val savedSafety: SafetyCard?
        get() = SafetyWidgets.saved(app)

    /** Fetch the Safety page and, outside a demo, save it for the widgets. */
    suspend fun loadSafety() {
        // Falls back to the open client when there is no login, and does nothing when neither
        // exists.
        val client = api ?: openApi ?: return
        try {
            val map = io {
                // Observers, and callers with only the open client, read the public endpoint; only
                // a logged-in non-observer gets the full page.
                client.getJson(if (!isObserver && api != null) "/api/safety" else "/api/public/safety")
            }
            val card = if (map != null) SafetyCard.from(map) else null
            safetyCard = card
            // A null body is read as a server too old to offer this page, and clears any earlier
            // card.
            safetyError = if (card == null) "The Safety page needs a newer server." else null
            if (card != null && map != null) {
                // Demo data is never written to the widgets, so they keep the last real card.
                if (state?.isDemo != true) SafetyWidgets.save(app, map)
            }
            if (card == null) return
            val alerts = card.alerts
            // Admins need the member list for the alert recipients.
            if (alerts != null && alerts.admin && members == null) loadMembers()
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) {
                leave()
            } else {
                safetyError = e.message ?: "Couldn't load the Safety page."
            }
        }
    }

    /** Send an urgent alert, then reload the Safety page. */
    suspend fun sendUrgent(to: String?, reason: String?, where: String?): Boolean {
        val result = perform("/api/urgent", mapOf("to" to to, "reason" to reason, "where" to where))
        loadSafety()
        return result?.ok == true
    }

    companion object {
        @Volatile private var instance: AppStore? = null
        fun get(context: Context): AppStore = instance ?: synchronized(this) {
            // Re-checked under the lock so two threads racing past the first check build only one
            // store. The application context is kept because the store outlives any single screen.
            instance ?: AppStore(context.applicationContext).also { instance = it }
        }
        /** The store only if one was already created; never builds one. */
        fun peek(): AppStore? = instance
    }
}

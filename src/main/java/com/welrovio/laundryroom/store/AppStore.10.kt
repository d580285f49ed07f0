package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ActionResult
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.EventsList
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HacksList
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppStore private constructor(app: Context) {
    private val app: Context = app.applicationContext
    private val prefs: Prefs = Prefs(this.app)
    /**
     * MainScope runs launched blocks on the main dispatcher with a supervisor job, so one failing
     * block doesn't cancel the others.
     */
    private val scope: CoroutineScope = kotlinx.coroutines.MainScope()

    companion object {
        @Volatile
        private var instance: AppStore? = null

        /** The single store, created on first use from the application context. */
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // The second null check inside the lock keeps two racing first callers from each
                // building a store. Only the application context is passed, so no Activity
                // outlives its screen through this singleton.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /** The store if it already exists, without creating it. */
        fun peek(): AppStore? = instance
    }

    /** Run a cleaning action, then reload the cleaning state. */
    suspend fun cleaningAct(what: String, body: Map<String, Any?>) {
        perform("/api/cleaning/$what", body)
        loadCleaning()
    }

    // region Life Hacks

    /** The life hacks list, null until loaded or when the server has none. */
    var hacksList: HacksList? by mutableStateOf<HacksList?>(null)
        private set

    /** Set when hacks fail to load; cleared on the next successful refresh. */
    var hacksError: String? by mutableStateOf(null)
        private set

    /** Pull the hacks list once. No-op without a configured server. */
    suspend fun loadHacks() {
        val url = serverUrl ?: return
        try {
            val dict = io { ApiClient(url, null).getJson("/api/hacks") }
            hacksList = dict?.let { HacksList.from(it) }
            // A null response and an unparseable one both clear the list and set this message.
            hacksError = if (hacksList == null) "The server doesn't have life hacks yet." else null
        } catch (error: ApiException) {
            // On failure the previously loaded list is kept alongside the error.
            hacksError = error.message
        }
    }

    /**
     * Open the hacks page: a facility filter on the facilities tab opens
     * there, anything else switches to the floor tab.
     */
    fun openHacks(filter: HackFilter) {
        // A facility filter stays on the facilities tab only when that tab is already open.
        if (filter is HackFilter.Facility && tab == AppTab.Facilities) {
            facilityPage = FacilityPage.Hacks(filter.id)
        } else {
            tab = AppTab.Floor
            floorPage = FloorPage.Hacks(filter)
        }
    }

    // endregion

    // region Events

    /** The events list from /api/events, null while loading. */
    var eventsList: EventsList? by mutableStateOf<EventsList?>(null)
        private set

    /** Set when the events fetch fails; cleared on the next successful refresh. */
    var eventsError: String? by mutableStateOf(null)
        private set

    /** Event id to open once on the board. */
    var pendingEvent: Int? by mutableStateOf<Int?>(null)

    /** One-shot signal to open the new-post sheet. */
    var composePost: Boolean by mutableStateOf(false)

    /** One-shot signal to open the new-event sheet, sibling of composePost. */
    var composeEvent: Boolean by mutableStateOf(false)

    /** Go to the board with the new-post sheet already open. */
    fun newPost() {
        tab = AppTab.Floor
        floorPage = FloorPage.Posts
        composePost = true
    }

    /** Go to the event board with the new-event sheet already open. */
    fun newEvent() {
        tab = AppTab.Floor
        floorPage = FloorPage.Events
        composeEvent = true
    }

    /** Pull the events list once; an unauthorized session leaves. */
    suspend fun loadEvents() {
        val api = api ?: return
        try {
            val dict = io { api.getJson("/api/events") }
            eventsList = dict?.let { EventsList.from(it) }
            eventsError = if (eventsList == null) "The server doesn't have the event board yet." else null
        } catch (error: ApiException) {
            // An unauthorized session leaves instead of recording an error.
            if (error.kind == ApiException.Kind.Unauthorized) leave()
            else eventsError = error.message
        }
    }

    /** Perform an event action, then reload the events list. */
    private suspend fun eventAct(path: String, body: Map<String, Any?>): ActionResult? {
        val result = perform(path, body)
        // The list is reloaded even when the action failed and perform returned null.
        loadEvents()
        return result
    }

    /** Past events; null until first loaded. */
    var eventsPast: EventsList? by mutableStateOf<EventsList?>(null)
        private set

    /** One-shot deep link like pendingEvent: open Life Hacks on this hack. */
    var pendingHack: Int? by mutableStateOf<Int?>(null)

    /** Pull the past events. */
    suspend fun loadEventsPast() {
        val api = api ?: return
        try {
            val dict = io { api.getJson("/api/events", "when=past") }
            eventsPast = dict?.let { EventsList.from(it) }
        } catch (error: ApiException) {
            // Past events report failures through show() rather than eventsError.
            if (error.kind == ApiException.Kind.Unauthorized) leave()
            else show(error.message ?: "Couldn't load past events.", true)
        }
    }

    /**
     * Upload one image and hand back (mediaId, url), or null on any
     * failure. Without a url from the server the media path is used.
     */
    suspend fun uploadPoster(kind: String, base64: String, w: Int, h: Int): Pair<String, String>? {
        val body = mapOf<String, Any?>("kind" to kind, "data" to base64, "w" to w, "h" to h)
        val result = perform("/api/media", body) ?: return null
        val id = result.raw.str("id") ?: return null
        // For example, id "7" with no url gives ("7", "/api/media/7").
        return id to (result.raw.str("url") ?: "/api/media/$id")
    }

    /** Save an event; returns whether the server accepted it. */
    suspend fun saveEvent(body: Map<String, Any?>): Boolean {
        val result = eventAct("/api/events", body)
        // A null result counts as rejected.
        return result?.ok == true
    }

    suspend fun cancelEvent(id: Int) {
        eventAct("/api/events/cancel", mapOf("id" to id))
    }

    suspend fun signUp(id: Int, on: Boolean) {
        eventAct("/api/events/signup", mapOf("id" to id, "on" to on))
    }

    suspend fun reportEvent(id: Int, reason: ReportReason, why: String) {
        eventAct("/api/events/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
    }

    // endregion

    // region What's New

    /** Short version for the what's-new sheet, null when nothing is to be shown. */
    var whatsNewToShow: String? by mutableStateOf<String?>(null)
        private set
    private var whatsNewChecked = false

    private fun checkWhatsNew() {
        if (whatsNewChecked || isObserver) return
        // The flag is set before any work, so the check runs at most once per store. An observer
        // returns before it is set and is checked again on a later call.
        whatsNewChecked = true
        val short = Texts.shortVersion(versionName)
        // A fresh install has never been updated.
        val fresh = try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // Equal install and update times mean the app has never been updated.
            info.firstInstallTime == info.lastUpdateTime
        } catch (e: Exception) {
            // If package info can't be read, the install is treated as not fresh.
            false
        }
        if (Texts.shouldShowWhatsNew(versionName, prefs.whatsNewSeen, fresh)) {
            whatsNewToShow = short
        } else {
            // When nothing is shown, the current version is recorded as seen, so the next
            // comparison starts from this version.
            prefs.whatsNewSeen = short
        }
    }

    fun whatsNewShown() {
        prefs.whatsNewSeen = Texts.shortVersion(versionName)
        whatsNewToShow = null
    }

    fun launch(block: suspend () -> Unit): Job =
        scope.launch { block() }

    private fun now(): Long = System.currentTimeMillis()

    // endregion

}

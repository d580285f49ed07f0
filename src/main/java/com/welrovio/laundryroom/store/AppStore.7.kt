package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.welrovio.laundryroom.data.ActionResult
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.FeedbackAdmin
import com.welrovio.laundryroom.data.Surrounding

/**
 * The whole app's state, one instance for the whole process.
 */
class AppStore private constructor(app: Context) {
    companion object {
        @Volatile private var instance: AppStore? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * stops two threads that both saw null from building two stores. Holding the application
         * context keeps no Activity alive.
         */
        fun get(context: Context): AppStore = instance ?: synchronized(this) {
            instance ?: AppStore(context.applicationContext).also { instance = it }
        }

        /** The instance if it already exists, without creating one. */
        fun peek(): AppStore? = instance
    }

    private var token: String? = null

    suspend fun sendFeedback(kind: String, text: String): Boolean {
        val r = perform(
            "/api/feedback",
            mapOf("kind" to kind, "text" to text.trim(), "page" to "android/you")
        )
        // Taken before the reload, so the result reflects the post itself; the feedback list is
        // reloaded whether or not the post succeeded.
        val ok = r?.ok == true
        loadFeedback()
        return ok
    }

    suspend fun loadAdminFeedback() {
        val client = api ?: return
        try {
            val map = io { client.getJson("/api/admin/feedback") }
            adminFeedback = map?.let { FeedbackAdmin.from(it) }
        } catch (e: ApiException) {
            // Only Unauthorized leaves; any other failure keeps the previous adminFeedback.
            if (e.kind == ApiException.Kind.Unauthorized) leave()
        }
    }

    suspend fun adminFeedbackAct(id: Int, action: String, text: String? = null) {
        perform("/api/admin/feedback", buildMap<String, Any> {
            put("id", id)
            put("action", action)
            // Without text the key is left out rather than sent as null.
            if (text != null) put("text", text)
        })
        loadAdminFeedback()
    }

    suspend fun saveHomeOrder(body: Map<String, Any>) {
        perform("/api/home/order", body)
    }

    var roomDialog: String?
        get() = roomDialogState.value
        set(value) { roomDialogState.value = value }
    private var roomDialogState = mutableStateOf<String?>(null)

    var roomLater: Boolean
        get() = roomLaterState.value
        set(value) { roomLaterState.value = value }
    private var roomLaterState = mutableStateOf(false)

    /** Save the room; false on failure. */
    suspend fun setRoom(room: String): Boolean {
        val r = perform("/api/profile/room", mapOf("room" to room.trim()))
        return r?.ok == true
    }

    // ── Block ─────────────────────────────────────────────────────────

    suspend fun blockMember(uid: String) {
        perform("/api/block", mapOf("uid" to uid, "on" to true))
        loadMembers()
    }

    var showSurrounding: Boolean
        get() = showSurroundingState.value
        set(value) { showSurroundingState.value = value }
    private var showSurroundingState = mutableStateOf(false)

    var surrounding: Surrounding?
        get() = surroundingState.value
        private set(value) { surroundingState.value = value }
    private var surroundingState = mutableStateOf<Surrounding?>(null)

    var surroundingError: String?
        get() = surroundingErrorState.value
        private set(value) { surroundingErrorState.value = value }
    private var surroundingErrorState = mutableStateOf<String?>(null)

    /** True when the server answered without a Surrounding. */
    var surroundingMissing: Boolean
        get() = surroundingMissingState.value
        private set(value) { surroundingMissingState.value = value }
    private var surroundingMissingState = mutableStateOf(false)

    var surroundingStop: String?
        get() = surroundingStopState.value
        set(value) { surroundingStopState.value = value }
    private var surroundingStopState = mutableStateOf<String?>(null)

    var pendingAnnouncement: Int?
        get() = pendingAnnouncementState.value
        set(value) { pendingAnnouncementState.value = value }
    private var pendingAnnouncementState = mutableStateOf<Int?>(null)

    suspend fun loadSurrounding() {
        val url = serverUrl ?: return
        // Anonymous whenever observing or without a token; then no token is sent even if one
        // exists.
        val anonymous = isObserver || token == null
        try {
            val result = io {
                ApiClient(url, if (anonymous) null else token).surrounding(anonymous)
            }
            surrounding = result
            // A null answer clears surrounding and raises the missing flag, which is separate from
            // an error.
            surroundingMissing = result == null
            surroundingError = null
        } catch (e: ApiException) {
            // A real session dying leaves; anything else is shown as an error.
            if (e.kind == ApiException.Kind.Unauthorized && !isObserver) leave()
            else surroundingError = e.message ?: "Couldn't load Surrounding."
        }
    }

    fun openSurrounding(stop: String? = null) {
        // Set before branching so the tab and the observer page both see the requested stop.
        surroundingStop = stop
        // The tab when the state has Surrounding on, otherwise the observer page.
        if (state?.surroundingOn == true) {
            tab = AppTab.Surrounding
        } else {
            showSurrounding = true
        }
    }

    // ─── Navigation ───────────────────────────────────────────────────

    fun openLaundry(section: LaundrySection = LaundrySection.Machines) {
        tab = AppTab.Facilities
        laundrySection = section
        facilityPage = FacilityPage.Laundry
    }

    fun openFacility(id: String) {
        tab = AppTab.Facilities
        // Case-insensitive match, so "a1" finds "A1". An unknown id still switches to Facilities,
        // with no page open.
        val facility = state?.facilityList?.firstOrNull {
            it.id.uppercase() == id.uppercase()
        }
        facilityPage = when {
            facility == null -> null
            facility.ready -> FacilityPage.Laundry
            else -> FacilityPage.Other(facility)
        }
    }

    /** Leave every detail page, so each tab opens at its top next visit. */
    private fun resetNavigation() {
        tab = AppTab.Floor
        floorPage = null
        facilityPage = null
        laundrySection = LaundrySection.Machines
        // A machine link overrides the default.
        if (pendingMachineLink != null) openLaundry()
    }

    /**
     * Back one level toward the top tab. Returns false at the top of Floor so the
     * system back can handle it.
     */
    fun back(): Boolean {
        // Order matters: a tab's open detail page closes before any switch back to Floor.
        when {
            tab == AppTab.Floor && floorPage != null -> floorPage = null
            tab == AppTab.Facilities && facilityPage != null -> facilityPage = null
            tab == AppTab.You && youPage != null -> youPage = null
            tab != AppTab.Floor -> tab = AppTab.Floor
            else -> return false
        }
        return true
    }

    /** A board mutation, then a refresh of the board. */
    private suspend fun boardAct(path: String, body: Map<String, Any>): ActionResult? {
        // The board reloads even when perform fails, and the result is passed through unchanged.
        val result = perform(path, body)
        loadBoard()
        return result
    }
}

package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.AdminSafety
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.MembersList
import com.welrovio.laundryroom.data.MessageBoard
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.data.UpdatesList

// This file shows part of the AppStore class: the observable state for the message
// board, profile, members, safety card and updates, and the loaders that fill it.
// Used here, declared in other parts:
//   private val api: ApiClient?
//   var tips: Tips? (private set)
//   var state: LaundryState? (private set)
//   val isObserver: Boolean
//   var tab: AppTab
//   var youPage: YouPage
//   private suspend fun <T> io(block: () -> T): T
//   fun launch(block: suspend () -> Unit): Job
//   private fun leave()
//   private suspend fun perform(path: String, params: Map<String, Any?>, keys: Set<*>? = null, label: String? = null): ActionResult?
//   fun show(text: String, error: Boolean, delay: Long = 0L)
class AppStore private constructor(app: Context) {

    companion object {
        /**
         * Volatile so a store published by one thread is seen by others in the unlocked first
         * check.
         */
        @Volatile
        private var instance: AppStore? = null

        /** The one store for the process, built on the application context. */
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building a store. Using the application context means no Activity is held for
                // the life of the process.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /**
         * Returns null until get has run, and never creates a store.
         */
        fun peek(): AppStore? = instance
    }

    // ---- Login ----------------------------------------------------------
    /** Fetch the public first-run tips. Best-effort: a failing server just means no tips. */
    private suspend fun loadTips(url: String) {
        try {
            val loaded = io { ApiClient(url, null).tips() }
            // A null or unchanged result keeps the current tips.
            if (loaded != null && loaded != tips) tips = loaded
        } catch (_: ApiException) { }
    }

    // ---- Message board ---------------------------------------------------
    var messageBoard: MessageBoard? by mutableStateOf(null)
        private set
    var messageBoardError: String? by mutableStateOf(null)
        private set

    /** Whether the board is shown: it has to be switched on, and observers never see it. */
    val postsShown get() = !isObserver &&
        (state?.messageBoardOn == true)

    suspend fun loadBoard() {
        val api = api ?: return
        try {
            messageBoard = io { api.messageBoard() }
            messageBoardError = null
        } catch (e: ApiException) {
            // Unauthorized ends the session. Other failures keep the last loaded board and only
            // set the error.
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else messageBoardError = e.message ?: "Couldn't load the message board."
        }
    }

    // ---- Profiles -------------------------------------------------------
    // Your own info, read tolerantly (getJson + from), so a server without profiles
    // degrades to a friendly error instead of a crash.
    var profile: ProfileInfo? by mutableStateOf(null)
        private set
    var profileError: String? by mutableStateOf(null)
        private set
    var members: MembersList? by mutableStateOf(null)
        private set
    var membersError: String? by mutableStateOf(null)
        private set
    var awayDuties: List<String> by mutableStateOf(emptyList())
    suspend fun loadProfile() {
        val api = api ?: return
        try {
            val raw = io { api.getJson("/api/profile") }
            profile = raw?.let { ProfileInfo.from(it) }
            // A null or unreadable body clears the profile and shows this message. An ApiException
            // leaves the previous profile in place.
            profileError = if (profile == null) "Profiles need a newer server." else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else profileError = e.message ?: "Couldn't load your profile."
        }
    }

    // ---- Safety check ------------------------------------------------------
    var safetyCard: SafetyCard? by mutableStateOf(null)
    var safetyError: String? by mutableStateOf(null)
    var safetyFocus: Int? by mutableStateOf(null)
    var adminSafety: AdminSafety? by mutableStateOf(null)
    var safetyAlertTo: String? by mutableStateOf(null)

    // ---- Updates ------------------------------------------------------------
    var updates: UpdatesList? by mutableStateOf(null)
        private set

    /** Open "What's new" inside the You tab. Loading it marks everything read. */
    fun openUpdates() {
        tab = AppTab.You
        youPage = YouPage.Updates
        launch { loadUpdates() }
    }

    suspend fun loadUpdates() {
        val api = api ?: return
        try {
            // A null body sets updates to null.
            updates = io { api.getJson("/api/updates") }?.let { UpdatesList.from(it) }
            // Loading the page marks everything read.
            if ((updates?.unread ?: 0) > 0) {
                io { api.action("/api/updates/seen") }
                // This zeroes the local count without refetching state. It is skipped if the seen
                // call throws, and a null state or null updates stays null.
                state = state?.let { s -> s.copy(updates = s.updates?.copy(unread = 0)) }
            }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "Couldn't load What's new.", error = true)
        }
    }

    suspend fun postUpdate(kind: String, title: String, body: String, version: String, link: String, notify: Boolean): Boolean {
        val result = perform("/api/admin/updates", mapOf(
            "action" to "post",
            "kind" to kind, "title" to title, "body" to body,
            "version" to version, "link" to link, "notify" to notify,
        ))
        // Reloads whatever the outcome, so the list matches the server. A null result from perform
        // returns false.
        loadUpdates()
        return result?.ok == true
    }

    suspend fun removeUpdate(id: Int) {
        perform("/api/admin/updates", mapOf("action" to "remove", "id" to id))
        loadUpdates()
    }

}

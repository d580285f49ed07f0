package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.AdminSafety
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.FeedbackAdmin
import com.welrovio.laundryroom.data.FeedbackMine
import com.welrovio.laundryroom.data.MembersList
import com.welrovio.laundryroom.data.str
import com.welrovio.laundryroom.services.Media

class AppStore private constructor(app: Context) {

    companion object {
        @Volatile
        private var instance: AppStore? = null

        // Lazily created singleton, bound to the application context.
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // Checked again under the lock so two racing callers build only one instance. The
                // application context is kept so no Activity outlives its screen here.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /**
         * Never creates the store; returns null until get has run once.
         */
        fun peek(): AppStore? = instance
    }

    // --- Admin ---
    suspend fun loadAdminSafety() {
        val api = getApi() ?: return
        try {
            val raw = io { api.getJson("/api/admin/safety") }
            // A null body clears adminSafety rather than keeping the old value.
            adminSafety = raw?.let { AdminSafety.from(it) }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
        }
    }

    suspend fun adminSafetyAct(body: Map<String, Any?>): Boolean {
        val r = perform("/api/admin/safety", body)
        // Reloads even when the action failed, so the screen shows server state.
        loadAdminSafety()
        return r?.ok == true
    }

    // --- Members + profile ---
    suspend fun loadMembers() {
        val api = getApi() ?: return
        try {
            val raw = io { api.getJson("/api/members") }
            members = raw?.let { MembersList.from(it) }
            // A body that yields no MembersList is shown as an error; success clears any earlier
            // error.
            membersError = if (members == null) "The member list needs a newer server." else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave() else membersError = e.message ?: "Couldn't load the members."
        }
    }

    // --- Profile writes (member) ---
    // Saves the profile, then reloads it.
    suspend fun saveProfile(body: Map<String, Any?>): Boolean {
        val r = perform("/api/profile", body); loadProfile(); return r?.ok == true
    }

    suspend fun setStatus(body: Map<String, Any?>): Boolean {
        val r = perform("/api/profile/status", body)
        (r?.raw?.get("duties") as? List<*>)
            ?.mapNotNull { (it as? Map<*, *>)?.str("label") }?.takeIf { it.isNotEmpty() }
            ?.let { awayDuties = it }
        loadProfile(); return r?.ok == true
    }

    // Uploads the avatar as a base64 string; `size` is sent as both width and height.
    suspend fun uploadAvatar(base64: String, size: Int): Boolean {
        // Read before loadProfile replaces profile, so the old avatar URL is still known.
        val old = profile?.avatar?.url
        val r = perform("/api/profile/photo", mapOf("data" to base64, "w" to size, "h" to size))
        Media.forget(old)
        loadProfile()
        return r?.ok == true
    }

    suspend fun reportProfile(uid: String, kind: String, reason: String, why: String?): Boolean {
        val r = perform("/api/report", mapOf("uid" to uid, "kind" to kind, "reason" to reason, "why" to why))
        loadMembers()
        // Success here is the `reported` flag, not `ok`.
        return r?.reported == true
    }

    // --- Feedback ---
    var feedback: FeedbackMine? by mutableStateOf(null)
        private set

    suspend fun loadFeedback() {
        val api = getApi() ?: return
        try { val raw = io { api.getJson("/api/feedback") }; feedback = raw?.let { FeedbackMine.from(it) } }
        catch (e: ApiException) { if (e.kind == ApiException.Kind.Unauthorized) leave() }
    }

    // --- Admin feedback inbox ---
    var adminFeedback: FeedbackAdmin? by mutableStateOf(null)
        private set

}

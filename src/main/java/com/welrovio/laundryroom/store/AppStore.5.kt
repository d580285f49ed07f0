package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.data.objects

// The app's single source of truth. Holds the live [LaundryState], talks to the
// server, and runs every action.
class AppStore private constructor(app: Context) {
    companion object {
        @Volatile private var instance: AppStore? = null

        /** The one shared store, created on first use. */
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // Checked again under the lock so two first callers can't build two stores; the
                // application context is kept so no screen's context outlives it.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /** The shared store if the app has created it, else null. */
        fun peek(): AppStore? = instance
    }

    // ── Urgent (emergency) requests ──────────────────────────────────────────
    suspend fun answerUrgent(id: Int, action: String) {
        perform("/api/urgent/answer", mapOf("id" to id, "action" to action))
        if (floorPage == FloorPage.Safety) loadSafety()
    }

    suspend fun forwardUrgent(id: Int, to: String) {
        perform("/api/urgent/forward", mapOf("id" to id, "to" to to))
        // Unlike answering, forwarding always reloads safety data.
        loadSafety()
    }

    // ── Broadcasts ───────────────────────────────────────────────────────────
    /** Preview a broadcast: returns the recipient count and the server's message,
     *  or null on failure (shown to the user as a warning). */
    suspend fun broadcastPreview(body: Map<String, Any?>): Pair<Int, String>? {
        val c = api ?: return null
        return try {
            // The preview flag is added last, so it overrides any "preview" key the caller put in
            // body.
            val r = io { c.action("/api/broadcast", body + ("preview" to true)) }
            // An error reply or a thrown ApiException both warn and return null; a recipients
            // value that isn't a Double counts as 0.
            if (r.error != null) { show(r.message ?: "That didn't work.", warn = true); null }
            else Pair((r.raw["recipients"] as? Double)?.toInt() ?: 0, r.message ?: "")
        } catch (e: ApiException) { show(e.message ?: "Couldn't reach the server.", warn = true); null }
    }

    /** Compose and send a broadcast. Returns true when the server reports success. */
    suspend fun sendBroadcast(body: Map<String, Any?>): Boolean {
        // Safety data is reloaded whether or not the send succeeded.
        val ok = perform("/api/broadcast", body)?.ok == true
        loadSafety()
        return ok
    }

    /** Respond to a broadcast. Refreshes safety data when the Safety page is open. */
    suspend fun respondBroadcast(id: Int, response: String) {
        perform("/api/broadcast/respond", mapOf("id" to id, "response" to response))
        if (floorPage == FloorPage.Safety) loadSafety()
    }

    // ── Opening a broadcast silently counts as "seen" ────────────────────────
    // Broadcasts already reported as "read"; each is reported at most once.
    private val broadcastsRead = mutableSetOf<Int>()

    /** The first time a given broadcast is opened, silently report "read".
     *  Fire-and-forget; a no-op for your own broadcast, in demo mode, and on
     *  repeat opens. */
    fun markBroadcastRead(b: Broadcast) {
        if (b.fromMe || b.id in broadcastsRead) return
        if (state?.isDemo() == true) return
        // The id is recorded before the request and even when there is no api client, so a failed
        // or skipped report is never retried for this broadcast.
        broadcastsRead.add(b.id)
        val c = api ?: return
        launch {
            try { io { c.action("/api/broadcast/respond", mapOf("id" to b.id, "response" to "read")) } }
            catch (_: Exception) { /* best-effort */ }
        }
    }

    /** Retract or resolve a broadcast (`tell` is sent as the notify flag), then
     *  refresh safety data. */
    suspend fun endBroadcast(id: Int, retract: Boolean, tell: Boolean = true) {
        val path = if (retract) "/api/broadcast/retract" else "/api/broadcast/resolve"
        perform(path, mapOf("id" to id, "notify" to tell))
        loadSafety()
    }

    // ── Broadcast history ────────────────────────────────────────────────────
    var broadcastHistory by mutableStateOf<List<Broadcast>>(emptyList())

    suspend fun loadBroadcastHistory() {
        val c = api ?: return
        try {
            // A null reply clears the history; only an ApiException keeps the previous list.
            broadcastHistory = io { c.getJson("/api/broadcasts") }
                ?.objects("broadcasts")?.mapNotNull { Broadcast.from(it) } ?: emptyList()
        }
        catch (e: ApiException) { /* keep what we have */ }
    }

}

package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.ServerClock
import com.welrovio.laundryroom.data.ServerTime
import com.welrovio.laundryroom.services.SafetyWidgets
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppStore private constructor(private val app: Context) {

    companion object {
        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // Checked again under the lock so two racing callers build only one store. The
                // application context outlives any single screen.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        fun peek(): AppStore? = instance
    }

    private val prefs = Prefs(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ---- Session ----
    private var token: String? = prefs.token

    /** Resolved from the server's today key, time and zone on every applied state. */
    private var clock: ServerClock? = null
    private var selectedDay: String? = null

    /** Announcement ids already reported to the server as seen. */
    private val seenAnnouncements = HashSet<Int>()

    // ---- Polling ----
    private var isForeground = true
    private var pollJob: Job? = null
    /** Counts refresh starts; only the latest one may apply its answer or mark offline. */
    private var refreshSeq = 0

    // Ticks every 4 s; every fifth tick (20 s) refreshes regardless, the others
    // only when something is waiting on a quick reply.
    private fun startPolling() {
        // Cancels any previous loop so only one ticker runs.
        pollJob?.cancel()
        pollJob = scope.launch {
            var tick = 0L
            while (isActive) {
                delay(4000L)
                tick++
                val slowBeat = tick % 5L == 0L
                // A tick is skipped while in the background, not ready or busy; it is not queued.
                if (isForeground && phase == Phase.Ready && !isBusy && (slowBeat || wantsQuickPolling)) {
                    refresh()
                }
            }
        }
    }

    /** Demo data, open asks or a pending takeover want the 4 s tick. */
    private val wantsQuickPolling: Boolean
        get() {
            val s = state ?: return false
            return s.isDemo || s.asks.isNotEmpty() || s.machines.any { it.takeover != null }
        }

    /**
     * Re-syncs from the server. Needs a server and either a token or observer mode.
     */
    suspend fun refresh() {
        val url = serverUrl ?: return
        val tok = token
        val observer = isObserver
        // Without a token, only observer mode may fetch.
        if (!observer && tok == null) return
        // Snapshot what this request was asked for: sign-in state can change
        // while it is in flight.
        val day = selectedDay
        // Counted before the request leaves, so any later start makes this answer stale.
        val seq = ++refreshSeq
        try {
            val fresh = io {
                if (observer) ApiClient(url, null).publicState(day)
                else ApiClient(url, tok).state(day)
            }
            // Past our latest start (a newer poll is in flight), or signed in or
            // out since the request left, making the answer wrong.
            if (seq != refreshSeq || observer != isObserver || tok != token) return
            offline = false
            applyState(fresh)
            syncArtsIfDue(url)
            // Push is only for members; the observer board never asks for it.
            if (!observer) scope.launch { registerPushIfDue() }
        } catch (e: ApiException) {
            // Signed in or out while the request was in flight: not this
            // session's failure to judge.
            if (observer != isObserver || tok != token) return
            // Unauthorized: leave the session.
            if (e.kind == ApiException.Kind.Unauthorized) {
                if (observer) leaveObserver() else leave()
            } else if (seq == refreshSeq) {
                // Only the latest request speaks for the connection.
                offline = true
            }
        }
    }

    // Picked day: remember it and fetch it.
    suspend fun selectDay(key: String) {
        selectedDay = key
        refresh()
    }

    // ---- State application + side effects ----

    private suspend fun applyState(fresh: LaundryState) {
        // Captured before the state is replaced; the new-inbox check below compares against the
        // previous answer.
        val wasIds = state?.inbox?.map { it.id }?.toSet() ?: emptySet()

        // Demo data carries its own clock: offset the device clock to it. Live
        // data resets the offset to zero.
        val serverNow = fresh.nowTs
        // nowTs is in seconds, so it is scaled to milliseconds before subtracting the device time.
        // Example: 1000.5 s gives 1,000,500 ms.
        val offset = if (fresh.isDemo && serverNow != null) {
            (serverNow * 1000).toLong() - now()
        } else {
            0L
        }
        // Small drift is ignored so the offset does not jitter between polls; a zero offset always
        // applies, so live data clears any demo offset. Example: stored 1500 ms, new 2800 ms, a
        // 1300 ms difference, so 1500 stays.
        if (abs(offset - ServerTime.offsetMs) > 2000L || offset == 0L) {
            ServerTime.offsetMs = offset
        }

        // Replace the state only when it changed.
        if (state != fresh) {
            state = fresh
        }

        // Take the server's appearance. Skipped on the sample so demo does not
        // overwrite real choices.
        if (!fresh.isDemo) takeAppearance(fresh.appearance)

        // Feed the home-screen widget the current broadcast, or nothing. Skipped
        // on the sample, like the appearance above.
        if (!fresh.isDemo) SafetyWidgets.updateBroadcast(app, fresh.safety?.broadcast)

        // Feature switches can turn a section off under the user: an open section
        // can disappear from the server's answer mid-visit.
        if (!fresh.messageBoardOn && floorPage == FloorPage.Posts) floorPage = null
        if (!fresh.surroundingOn && tab == AppTab.Surrounding) tab = AppTab.Floor

        // "What's new" is only for real members.
        if (!fresh.isDemo && !fresh.isObserver) checkWhatsNew()

        // Adopt the server's day and clock.
        selectedDay = fresh.day
        // The clock is rebuilt from each applied answer, so it follows the server's day and zone.
        clock = ServerClock.resolve(fresh.todayKey, fresh.now, fresh.timeZone)

        // Not an admin: drop the admin data and leave the admin tab.
        if (!isAdmin) {
            // Admin data is cleared on every non-admin answer, so it does not outlive a role
            // change.
            adminOverview = null
            usage = null
            moderation = null
            if (tab == AppTab.Admin) tab = AppTab.You
        }

        // The observer board is read-only: it never reaches the signed-in surface.
        if (isObserver) {
            if (tab == AppTab.You || tab == AppTab.Admin) tab = AppTab.Floor
            // Returning here skips the floor checks, seen reports, push requests and reconcile
            // below for observers.
            return
        }

        // An unverified floor membership can't open the member-only pages.
        val ov = fresh.me.floor
        if (ov != null) {
            if (!ov.verified &&
                floorPage in listOf(FloorPage.Posts, FloorPage.Events, FloorPage.Cleaning, FloorPage.Members)) {
                floorPage = null
            }
            // The floor needs a room: ask once.
            if (ov.needsRoom && !fresh.isDemo && !prefs.roomAsked) {
                // Saved before the dialog opens, so the question is asked once even if it is
                // dismissed.
                prefs.roomAsked = true
                roomDialog = ""
            }
        }

        // Report newly shown announcements to the server as seen. Failures are ignored.
        if (fresh.announcements.isNotEmpty()) {
            val unseen = fresh.inbox
                .filter { it.isAnnouncement && it.id !in seenAnnouncements }
                .map { it.id }
            val api2 = api
            if (unseen.isNotEmpty() && api2 != null) {
                // Ids are recorded before the call, so a failed report is not retried on later
                // polls.
                seenAnnouncements.addAll(unseen)
                try { io { api2.action("/api/seen", mapOf("ids" to unseen)) } } catch (_: ApiException) {}
            }
        }

        // A new inbox item: ask the server to push anything not pushed yet.
        if (fresh.inbox.any { it.id !in wasIds }) {
            api?.let { try { io { it.unpushedInbox() } } catch (_: ApiException) {} }
        }

        // Reconcile local notifications against the server's state.
        reconcile()
    }
}

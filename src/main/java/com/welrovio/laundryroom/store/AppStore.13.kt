package com.welrovio.laundryroom.store

import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.BookingPlan
import com.welrovio.laundryroom.data.Passkeys
import com.welrovio.laundryroom.data.ServerClock
import com.welrovio.laundryroom.services.InboxWorker
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Scheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppStore(
    private val app: android.content.Context,
    private val prefs: Prefs,
    private val scope: CoroutineScope
) {

    private var token: String? = null
    private var clock: ServerClock? = null
    private var lastPlans: List<BookingPlan>? = null
    private var selectedDay: String? = null
    private var pollJob: Job? = null
    private var passkeyClient: PasskeyClient? = null
    private var isForeground = false
    private val seenAnnouncements = HashSet<Int>()
    private val liveShownAt = HashMap<Int, Long>()

    suspend fun addPasskey() {
        val api = api ?: return
        val client = passkeyClient
        if (client == null) {
            show("Passkeys aren't available right now.", true)
            return
        }
        // Refuses to start a second registration while one is in progress. The finally block
        // clears the flag, so an error cannot leave it set.
        if (isBusy) return
        isBusy = true
        try {
            val opts = io { api.passkeyAddOptions() }
            val assertion = client.create(opts.requestJson)
            val result = io {
                api.passkeyAdd(opts.challengeId, Passkeys.registrationCredential(assertion), passkeyLabel)
            }
            if (result.ok) show(result.message ?: "Passkey added.")
            else show(result.message ?: "That passkey couldn't be added. Try again.", true)
            // Refreshes whether the server accepted or rejected the passkey.
            refresh()
        } catch (e: ApiException) {
            // A rejected session ends it locally and returns to the join screen.
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "That didn't work. Try again.", true)
        } catch (e: PasskeyException) {
            // Dismissing the system passkey prompt shows no message.
            if (!e.cancelled) show(e.message ?: "That didn't work. Try again.", true)
        } finally {
            isBusy = false
        }
    }

    suspend fun removePasskey(id: String) {
        perform("/api/passkey/remove", mapOf("id" to id))
    }

    fun finishSetup() {
        prefs.didShowSetup = true
        showSetup = false
    }

    suspend fun logOut() {
        // Runs before the session is cleared.
        unregisterPush()
        api?.let {
            try {
                io { it.action("/api/logout") }
            } catch (e: ApiException) {
                // The local session is cleared below either way.
            }
        }
        leave()
    }

    suspend fun changePassword(current: String, newPassword: String): Boolean {
        val result = perform(
            "/api/password",
            mapOf("current" to current, "password" to newPassword)
        )
        // A null result from perform counts as failure.
        return result?.ok == true
    }

    // Drops the session and all cached data, then returns to the join screen.
    private fun leave() {
        // Polling stops first so it does not keep running without a session.
        pollJob?.cancel()
        pollJob = null
        timers = emptyMap()
        // Also cleared in prefs, because reloadAfterBackgroundChange reads timers back from there.
        prefs.timers = emptyMap()
        liveMachines = emptySet()
        liveShownAt.clear()
        Scheduler.cancelAll(app)
        Notifier.cancelAll(app)
        InboxWorker.cancel(app)
        prefs.token = null
        token = null
        state = null
        adminOverview = null
        usage = null
        moderation = null
        eventsList = null
        cleaning = null
        roles = null
        clock = null
        lastPlans = null
        selectedDay = null
        isOffline = false
        isObserver = false
        seenAnnouncements.clear()
        // Resets the server clock offset so the next session does not start from this server's
        // skew.
        com.welrovio.laundryroom.data.ServerTime.offsetMs = 0L
        // Set last, once every cached value is cleared.
        phase = Phase.NeedsJoin
    }

    fun foregroundChanged(active: Boolean) {
        isForeground = active
        if (active && phase == Phase.Ready) {
            scope.launch {
                restoreLive()
                refresh()
                checkForUpdateIfDue()
            }
        }
    }

    fun reloadAfterBackgroundChange() {
        scope.launch {
            // Takes the persisted copy because work done in the background may have changed it.
            timers = prefs.timers
            liveMachines = activeLive()
            if (phase == Phase.Ready) refresh()
        }
    }

}

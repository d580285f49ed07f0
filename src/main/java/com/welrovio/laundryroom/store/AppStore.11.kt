package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.ServerClock
import com.welrovio.laundryroom.data.ServerConfig
import com.welrovio.laundryroom.data.ServerTime
import com.welrovio.laundryroom.data.Servers
import com.welrovio.laundryroom.services.InboxWorker
import com.welrovio.laundryroom.services.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppStore private constructor(private val app: Context) {

    private var clock: ServerClock? = null
    private var token: String? = null
    private var selectedDay: String? = null
    private var pollJob: Job? = null
    private var triedObserver = false
    private val prefs: Prefs
    private val scope: CoroutineScope

    companion object {
        @Volatile
        private var instance: AppStore? = null

        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // Double-checked locking builds one instance per process; the application context
                // is kept so the singleton never holds onto an Activity.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        fun peek(): AppStore? = instance
    }

    fun bootstrap() {
        // Runs only from Launching, so repeated calls are no-ops.
        if (phase != Phase.Launching) return
        timers = prefs.timers
        val server = prefs.server
        val token = prefs.token
        Updater.cleanUp(app)
        if (server != null && token != null) {
            serverUrl = server
            this.token = token
            phase = Phase.Ready
            if (notificationsOn && !demoSession) InboxWorker.schedule(app)
            scope.launch { refresh(); checkForUpdateIfDue() }
            startPolling()
        } else {
            phase = Phase.NeedsJoin
            // Opened by a link before joining: let a guest watch without signing in.
            if (pendingMachineLink != null) scope.launch { tryObserver() }
        }
    }

    // region Onboarding
    private suspend fun tryObserver() {
        // The flag is set before the attempt, so a link triggers at most one automatic observer
        // try, even when that try fails.
        if (phase != Phase.NeedsJoin || triedObserver) return
        triedObserver = true
        enterObserver(prefs.server ?: AppConfig.DEFAULT_SERVER)
    }

    /** Looks at a laundry room without joining. Returns a reason to show on the
     *  screen, or null when it opened. */
    suspend fun enterObserver(server: String): String? {
        val url = baseUrl(server)
            ?: return ApiException.badAddress().message
        return try {
            // No token is sent, and `phase` may change while this request is in flight, so it is
            // checked again once the request returns.
            val fresh = io { ApiClient(url, null).publicState(null) }
            if (phase != Phase.NeedsJoin) return null // signed in meanwhile
            serverUrl = url
            token = null
            isObserver = true
            selectedDay = null
            resetNavigation()
            offline = false
            applyState(fresh)
            phase = Phase.Ready
            startPolling()
            null
        } catch (e: ApiException) {
            // The public state refused an anonymous request, which means watching without joining
            // is turned off for this room.
            if (e.kind == ApiException.Kind.Unauthorized)
                "Looking without logging in is turned off for this laundry room."
            else e.message ?: "That didn't work. Try again."
        }
    }

    fun leaveObserver() {
        if (!isObserver) return
        // Polling is cancelled first so no further polls run for the watched room after it is
        // cleared.
        pollJob?.cancel()
        pollJob = null
        isObserver = false
        state = null
        clock = null
        selectedDay = null
        offline = false
        // Clears the server clock offset so the next session does not start with this room's time
        // skew.
        ServerTime.offsetMs = 0
        phase = Phase.NeedsJoin
    }

    /** Starts a sandbox laundry room and joins it. Returns an error message, or
     *  null. */
    suspend fun startDemo(server: String): String? {
        val url = baseUrl(server)
            ?: return ApiException.badAddress().message
        return try {
            val demoToken = io { ApiClient(url, null).demoStart() }
            pendingMachineLink = null
            completeSignIn(url, demoToken)
            null
        } catch (e: ApiException) {
            e.message ?: "That didn't work. Try again."
        }
    }

    suspend fun demoScenario(key: String) {
        openLaundry()
        perform("/api/demo", mapOf("scenario" to key))
    }

    suspend fun demoSkip(minutes: Int) {
        perform("/api/demo", mapOf("skip" to minutes))
    }

    private fun baseUrl(server: String): String? =
        ApiClient.normalizedBaseUrl(server)?.let { Servers.current(it, AppConfig.DEFAULT_SERVER) }

    /** Looks up a room's public config, or returns null on failure. */
    suspend fun lookUp(server: String): ServerConfig? {
        val url = baseUrl(server) ?: return null
        return try {
            val config = io { ApiClient(url, null).config() }
            // Reflect branding early, but never override a room the user's watching.
            if (state == null) takeAppearance(config.appearance)
            config
        } catch (e: ApiException) {
            null
        }
    }

    suspend fun signIn(
        server: String, newAccount: Boolean, name: String,
        password: String, code: String, room: String = "",
    ): String? {
        val url = baseUrl(server)
            ?: return ApiException.badAddress().message
        return try {
            val newToken = io {
                ApiClient(url, null).authenticate(newAccount, name, password, code, room)
            }
            completeSignIn(url, newToken)
            null
        } catch (e: ApiException) {
            e.message ?: "That didn't work. Try again."
        }
    }

    private suspend fun completeSignIn(url: String, newToken: String) {
        // The token and server are saved before `refresh()`, so the sign-in is kept even if that
        // refresh fails.
        prefs.token = newToken
        prefs.server = url
        serverUrl = url
        token = newToken
        isObserver = false
        selectedDay = null
        resetNavigation()
        refresh()
        // The phase becomes Ready only after `refresh()` returns.
        phase = Phase.Ready
        startPolling()
        if (notificationsOn && !demoSession) InboxWorker.schedule(app)
        if (!demoSession && !prefs.didShowSetup) showSetup = true
        checkForUpdateIfDue()
    }
}

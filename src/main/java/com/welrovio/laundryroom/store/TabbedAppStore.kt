/*
 * Holds the app's Compose-observable state and routes user actions into persistence, scheduling
 * and notifications. Construction restores saved timers, applies the notification filter and
 * registers a content observer on the live digest URI. It then runs setup once and checks for
 * updates. Navigation and deep-link methods set a tab or page together with a pending target,
 * which a page later reads and clears through a consume method. Confirming a timer schedules an
 * early-finish check, and the update check fetches releases, records the check time and may start
 * a download.
 */
package com.welrovio.laundryroom.store

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.AppRelease
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineLinks
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Scheduled
import com.welrovio.laundryroom.services.Scheduler
import com.welrovio.laundryroom.services.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * App-wide state: navigation, preferences, the update flow and laundry timers.
 */
class AppStore(private val app: Context) {
    private val prefs = Prefs(app)
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate keeps
     * every launched block, and so every state write, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var toastJob: Job? = null
    private var toastSeq = 0L

    var activeTab by mutableStateOf(AppTab.Laundry)
    var floorPage by mutableStateOf<FloorPage?>(null)
    var facilityPage by mutableStateOf<FacilityPage?>(null)

    /** One-shot deep-link targets; consumed by the pages that show them. */
    var pendingEvent by mutableStateOf<Int?>(null)
    var pendingAnnouncement by mutableStateOf<Int?>(null)
    var pendingSafetyBroadcast by mutableStateOf<Int?>(null)
    var pendingMachineLink by mutableStateOf<String?>(null)

    /**
     * Only this class can assign it, so toasts come only from inside the store.
     */
    var toast by mutableStateOf<ToastMessage?>(null)
        private set

    /** Floor items that changed since the last time the user saw the Floor tab. */
    val newFloorItems: Int get() = state?.newItemCount(prefs.lastSeenFloorAt) ?: 0

    var signatureAlarm by mutableStateOf<String?>(null)
        private set

    val doneAlarmOn: Boolean get() = prefs.doneAlarmOn
    val liveOn: Boolean get() = prefs.liveOn

    var timers by mutableStateOf<Map<Int, LaundryTimer>>(emptyMap())
        private set
    private val liveShownAt = HashMap<Int, Long>()

    /** Keys of the safety broadcasts already announced as in-app banners. */
    private var seenBroadcastKeys = prefs.seenBroadcastKeys.toMutableSet()

    /** What's on screen (persisted). */
    private var foreground_ = prefs.foreground

    var update by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set
    private var autoUpdateOn = prefs.autoUpdateOn
    // The update banner can be dismissed without losing the available state.
    var updateBannerDismissed = false

    init {
        // Saved timers replace the empty default only when some exist.
        if (prefs.timers.isNotEmpty()) timers = prefs.timers
        // Captured before setup and the update check run, so the changelog fetch depends on the
        // onboarding flag as it was at construction.
        val firstRun = !prefs.onboardingComplete
        applyNotificationFilter()
        observeSystemSignals()
        // The Handler on the main looper makes onChange run on the main thread, and
        // notifyForDescendants false limits it to this exact URI.
        app.contentResolver.registerContentObserver(
            ContentProvider.digestUri(Digest.Branch.LIVE), false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) { digestInvalidated(Digest.Branch.LIVE) }
            },
        )
        scope.launch { phase = Phase.Ready }
        if (firstRun) scope.launch { fetchChangelog() }
        setup()
        refreshUpdatesIfDue()
    }

    private var didSetup = false
    /**
     * The didSetup guard makes repeated calls no-ops, so calling setup again after init cannot
     * reconcile or start live updates twice.
     */
    fun setup() {
        if (didSetup) return
        didSetup = true
        if (timers.isNotEmpty()) {
            // Each timer carries a flag that is true once its end has passed: end 1000 at now 1200
            // gives true.
            Scheduler.reconcile(app, timers.values.map { it.asScheduled(app, doneAlarmOn, it.end <= now()) }, skipMissed = true)
            if (liveOn) timers.values.forEach { startLive(it, false) }
        }
        refresh()
    }

    // ---- navigation ----

    fun setTab(tab: AppTab) {
        activeTab = tab
        markFloorsSeen()
    }

    private fun markFloorsSeen() {
        // Marks the tab seen only on the Floor root list, so setTab(Floor) while floorPage is
        // Safety leaves lastSeenFloorAt unchanged.
        if (activeTab != AppTab.Floor || floorPage != null) return
        if (state?.latest == null) return
        prefs.lastSeenFloorAt = app.cacheStore.latestFloorAt
    }

    // ---- deep links ----

    fun openSafety(broadcast: Int?) {
        activeTab = AppTab.Floor
        floorPage = FloorPage.Safety
        pendingSafetyBroadcast = broadcast
    }

    fun openLaundry(section: LaundrySection = LaundrySection.Machines) {
        activeTab = AppTab.Laundry
        pendingLaundrySection = section
    }

    /**
     * Returns the target and clears it, so a second call returns null.
     */
    fun consumeLaundrySection(): LaundrySection? {
        val s = pendingLaundrySection
        pendingLaundrySection = null
        return s
    }

    fun openSurrounding(stop: String) {
        activeTab = AppTab.Facilities
        facilityPage = FacilityPage.Surrounding
        pendingSurroundingStop = stop
    }

    fun consumeSurroundingStop(): String? {
        val s = pendingSurroundingStop
        pendingSurroundingStop = null
        return s
    }

    fun openUpdates() {
        activeTab = AppTab.Settings
        settingsPage = SettingsPage.Updates
    }

    // ---- filter + notifications ----

    /** Persist the filter; pass the previous one to rebind the alert watchers. */
    private fun applyMachineTypes(from: MachineKindFilter?, to: MachineKindFilter) {
        // The filter is saved before the demo check, so demo mode keeps the choice but leaves
        // watchers alone.
        prefs.machineKindFilter = to
        if (prefs.demoMode) return
        // Only watchers the old filter used are cancelled. Both are then requested again whatever
        // the new filter is.
        if (from != null) {
            if (from.watchesDepartures) Scheduler.cancel(app, PresenceWatcher.DEPARTED)
            if (from.watchesOpen) Scheduler.cancel(app, PresenceWatcher.OPEN)
        }
        watchPresence(PresenceWatcher.DEPARTED, PresenceTransition.DEPARTED)
        watchPresence(PresenceWatcher.OPEN, PresenceTransition.OPENED)
    }

    private object PresenceWatcher {
        const val DEPARTED = "presence.departed"
        const val OPEN = "presence.open"
    }

    // ---- updates ----




    // ---- deep links ----


    // ---- timers ----





    fun confirmTimer(machine: Machine) {
        // With now 1000 and a 2700-second kind, end is 3700, and the stored end adds
        // READ_SKEW_SECONDS on top.
        val end = now() + machine.kind.seconds
        setTimer(machine, machine.kind.seconds, end + READ_SKEW_SECONDS)
        watchForEarlyFinish(machine)
        show("Timer set for ${machine.name}")
    }

    // ---- laundry live activities ----

    fun toggleLiveActivities() {
        val on = !liveOn
        prefs.liveOn = on
        if (on) {
            requestNotificationPermission()
            timers.values.forEach { startLive(it, true) }
            show("Live updates on")
        } else {
            // Turning off cancels each live notification and empties the set, while timers
            // themselves stay.
            liveMachines.forEach { Notifier.cancelLive(app, it) }
            liveMachines = emptySet()
            show("Live updates off")
        }
    }

    private fun requestNotificationPermission() {
        // The activity in front holds the permission request; ask it.
        val g = app as? GuardedContext
        val act = g?.current.asActivity() ?: return
        // Timers are rearmed only when the request reports that permission was granted.
        g.scope.launch { if (Notifications.request(act)) rearmTimers() }
    }

    private fun watchForEarlyFinish(machine: Machine) {
        // The first poll tells us if this cycle is already over.
        if (prefs.demoMode) return
        // tryObserver runs first, so the check sees state from the first poll.
        scope.launch { tryObserver(); earlyFinishCheck(machine.n) }
    }

    private fun earlyFinishCheck(n: Int) {
        // Quietly returns if there is no state, the timer was cleared meanwhile, or the machine
        // did not just finish.
        val s = state ?: return
        val timer = timers[n] ?: return
        if (!s.justFinished(n, at = now())) return
        clearTimer(n)
        show("${timer.name} is already done", warning = true)
    }

    // ---- internals ----

    private fun runUrgentCycle() {
        scope.launch { runCycle(foreground = false) }
    }

    /** A manual or change-driven refresh, to be deduped against a running cycle. */
    private suspend fun backgroundRefresh() {
        // A pending reconcile runs at once, even when another refresh is in flight.
        if (pendingReconcile) {
            pendingReconcile = false
            runCycle(foreground = true)
            return
        }
        // While a refresh is running, this only queues one instead of starting a second cycle.
        if (inFlightRefresh) {
            queuedRefresh = true
            return
        }
        runCycle(foreground = true)
    }

    // ---- update check ----

    private fun refreshUpdatesIfDue(nudge: Boolean = false) {
        val api = openApi ?: return
        // Stale once the elapsed time reaches the interval. A nudge forces the check anyway.
        val stale = now() - prefs.updatesCheckedAt >= UPDATE_INTERVAL_SECONDS
        if (!stale && !nudge) return
        scope.launch {
            val result = try {
                io { api.updates() }
            } catch (_: ApiException) {
                return@launch
            }
            prefs.updatesCheckedAt = now()
            applyReleases(result.releases)
        }
    }

    private fun applyReleases(releases: List<AppRelease>?) {
        // The first release is taken as the latest. A null or empty list leaves update as it was.
        val latest = releases?.firstOrNull() ?: return
        val newer = Updater.isNewer(latest, than = Updater.installedVersion(app))
        // A release that is not newer resets the state to Idle and drops any earlier Available.
        update = if (newer) UpdateState.Available(latest) else UpdateState.Idle
        // Downloads start on their own only with auto-update enabled and an unmetered connection.
        if (newer && autoUpdateOn && !Updater.isMetered(app)) {
            scope.launch { downloadUpdate() }
        }
    }

    // ---- helpers ----

    private fun now(): Long = Environment.now()


}

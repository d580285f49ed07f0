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
     * SupervisorJob keeps one failing child from cancelling the rest. Main.immediate lets state
     * writes run at once when already on the main thread.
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
    /**
     * Entries are removed when a machine's timer is cleared.
     */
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
        // The in-memory map is replaced only when persisted timers exist.
        if (prefs.timers.isNotEmpty()) timers = prefs.timers
        val firstRun = prefs.onboardingComplete
        applyNotificationFilter()
        observeSystemSignals()
        // notifyForDescendants is false, so only changes to the LIVE digest URI itself trigger a
        // refresh. The handler delivers onChange on the main thread.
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
    fun setup() {
        // The guard makes setup run once; init calls it, so later calls do nothing.
        if (didSetup) return
        didSetup = true
        if (timers.isNotEmpty()) {
            // Timers whose end has passed are flagged, and with skipMissed their alarms are not
            // fired late.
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
        // The visit is recorded only on the Floor root with no subpage open, and only once state
        // has a latest item.
        if (activeTab != AppTab.Floor || floorPage != null) return
        if (state?.latest == null) return
        prefs.lastSeenFloorAt = app.cacheStore.latestFloorAt
    }

    // ---- deep links ----

    fun updateInstallEnded(message: String?) {
        // This only applies while Installing; it returns to Ready so the install can be tried
        // again.
        val release = (update as? UpdateState.Installing)?.release ?: return
        update = UpdateState.Ready(release)
        if (message != null) show(message, warning = true)
    }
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
     * Reading clears the value, so a second call returns null.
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
        prefs.machineKindFilter = to
        if (prefs.demoMode) return
        // A null previous filter means this is the first bind. Otherwise the old watchers are
        // cancelled before the new ones are set.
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

    suspend fun downloadUpdate() {
        val api = openApi ?: return
        // Only Available, or Failed with a release, can start a download; every other state
        // returns.
        val release = when (val cur = update) {
            is UpdateState.Available -> cur.release
            is UpdateState.Failed -> cur.release ?: return
            else -> return
        }
        update = UpdateState.Downloading(release, 0f)
        try {
            io {
                Updater.download(app, api, release) { frac ->
                    val f = frac.toFloat()
                    // Progress callbacks arrive off the main thread; hop back before touching state.
                    scope.launch {
                        // A progress callback can land after the download has finished or failed,
                        // so it only writes while still Downloading and never pulls a Ready or
                        // Failed state back.
                        if (update is UpdateState.Downloading) update = UpdateState.Downloading(release, f)
                    }
                }
            }
            update = UpdateState.Ready(release)
            updateBannerDismissed = false
        } catch (err: ApiException) {
            // Only ApiException is caught here; any other error propagates with the state left at
            // Downloading.
            update = UpdateState.Failed(err.message ?: "The update couldn't be downloaded.", release)
        }
    }

    fun installUpdate() {
        val ready = update as? UpdateState.Ready ?: return
        val release = ready.release ?: return
        update = UpdateState.Installing(release)
        scope.launch {
            // A non-null result is a refusal message, which puts the state back to Ready so the
            // user can retry.
            val refusal = io { Updater.install(app, release) }
            if (refusal != null) {
                update = UpdateState.Ready(release)
                show(refusal, warning = true)
            }
        }
    }

    fun changeAutoUpdate(on: Boolean) {
        autoUpdateOn = on
        prefs.autoUpdateOn = on
        // Turning auto-update on downloads right away only if an update is Available and the
        // network isn't metered.
        if (on && update is UpdateState.Available && !Updater.isMetered(app)) {
            scope.launch { downloadUpdate() }
        }
    }

    // ---- deep links ----

    fun openLink(path: String) {
        when (val dest = MachineLinks.route(path)) {
            is MachineLinks.Route.Machine -> {
                pendingMachineLink = dest.key
                openLaundry()
                if (phase == Phase.NeedsJoin) scope.launch { tryObserver() }
            }
            is MachineLinks.Route.Laundry -> openLaundry(if (dest.book) LaundrySection.Book else LaundrySection.Machines)
            is MachineLinks.Route.Surrounding -> {
                if (phase == Phase.NeedsJoin) {
                    scope.launch {
                        tryObserver()
                        // The surrounding page opens only if joining as an observer left the phase
                        // Ready.
                        if (phase == Phase.Ready) openSurrounding(dest.stop)
                    }
                } else openSurrounding(dest.stop)
            }
            is MachineLinks.Route.Announcement -> {
                setTab(AppTab.Floor)
                floorPage = null
                pendingAnnouncement = dest.id
            }
            MachineLinks.Route.Floor -> { setTab(AppTab.Floor); floorPage = null }
            is MachineLinks.Route.Posts -> {
                setTab(AppTab.Floor)
                floorPage = if (isObserver) null else FloorPage.Posts
                pendingPost = dest.id
            }
            MachineLinks.Route.Cleaning -> {
                setTab(AppTab.Floor)
                floorPage = if (isObserver) null else FloorPage.Cleaning
            }
            is MachineLinks.Route.Hacks -> {
                // The hacks deep link always lands on the page, even for an observer.
                setTab(AppTab.Floor)
                floorPage = FloorPage.Hacks(HackFilter.of(dest.filter))
            }
            is MachineLinks.Route.Events -> {
                setTab(AppTab.Floor)
                floorPage = if (isObserver) null else FloorPage.Events
                pendingEvent = dest.id
            }
            MachineLinks.Route.Members -> {
                setTab(AppTab.Floor)
                floorPage = if (isObserver) null else FloorPage.Members
            }
            is MachineLinks.Route.Safety -> openSafety(dest.broadcast)
            MachineLinks.Route.Updates -> openUpdates()
            MachineLinks.Route.Facilities -> { setTab(AppTab.Facilities); facilityPage = null }
            is MachineLinks.Route.Facility -> {
                setTab(AppTab.Facilities)
                // The facility id is uppercased before comparing, so dest.id matches only in
                // uppercase.
                val fac = state?.facilityList?.firstOrNull { it.id.uppercase() == dest.id }
                // An unknown facility id falls back to the Facilities root.
                facilityPage = when {
                    fac == null -> null
                    fac.ready -> FacilityPage.Laundry
                    else -> FacilityPage.Other(fac)
                }
            }
            null -> {}
        }
    }

    // ---- timers ----

    private fun timerKey(machine: Int): String = "timer.$machine"

    private fun setTimer(machine: Machine, cycle: Long, end: Long) {
        // Clearing first cancels any old alarm and live notification for this machine, so
        // replacing a timer never leaves a stale one.
        clearTimer(machine.n)
        // Demo sessions never get an alarm, whatever the done-alarm setting.
        val timer = LaundryTimer(machine.n, machine.name, machine.kind.raw, cycle, end, alarmOn = doneAlarmOn && !demoSession)
        timers = timers + (machine.n to timer)
        prefs.timers = timers
        // Alarms due within a second aren't worth scheduling.
        if (end - now() > 1_000) Scheduler.set(app, Scheduled(timerKey(machine.n), end, "timer", "${machine.name} is done", "", machine.n))
        if (liveOn) startLive(timer, false)
    }

    private fun clearTimer(machine: Int) {
        if (!timers.containsKey(machine)) return
        Scheduler.cancel(app, timerKey(machine))
        Notifier.cancelLive(app, machine)
        timers = timers - machine
        prefs.timers = timers
        liveShownAt.remove(machine)
        liveMachines = liveMachines - machine
    }

    private fun rearmTimers() {
        val now = now()
        // Every timer picks up the current alarm setting, for example after notification
        // permission is granted.
        timers = timers.mapValues { (_, timer) -> timer.copy(alarmOn = doneAlarmOn && !demoSession) }
        prefs.timers = timers
        timers.values.forEach { timer ->
            if (timer.end - now > 1_000) Scheduler.set(app, Scheduled(timerKey(timer.machine), timer.end, "timer", "${timer.name} is done", "", timer.machine))
        }
    }

    fun confirmTimer(machine: Machine) {
        val end = now() + machine.kind.seconds
        // The stored cycle is the kind's plain length, but the end adds READ_SKEW_SECONDS. With a
        // 2700-second kind and now() = 1000, the cycle is 2700 and the end is 3700 +
        // READ_SKEW_SECONDS.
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
            liveMachines.forEach { Notifier.cancelLive(app, it) }
            liveMachines = emptySet()
            show("Live updates off")
        }
    }

    private fun requestNotificationPermission() {
        // The activity in front holds the permission request; ask it.
        val g = app as? GuardedContext
        // Without a GuardedContext that has a current activity, no permission request is made.
        val act = g?.current.asActivity() ?: return
        g.scope.launch { if (Notifications.request(act)) rearmTimers() }
    }

    private fun watchForEarlyFinish(machine: Machine) {
        // The first poll tells us if this cycle is already over.
        if (prefs.demoMode) return
        scope.launch { tryObserver(); earlyFinishCheck(machine.n) }
    }

    private fun earlyFinishCheck(n: Int) {
        val s = state ?: return
        val timer = timers[n] ?: return
        // The timer is cleared only when the first poll reports the machine already finished.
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
        // A pending reconcile runs a cycle at once, even if one is already in flight, and clears
        // the flag first.
        if (pendingReconcile) {
            pendingReconcile = false
            runCycle(foreground = true)
            return
        }
        // While a cycle is in flight, further calls just set one flag, so several requests
        // collapse into a single rerun.
        if (inFlightRefresh) {
            queuedRefresh = true
            return
        }
        runCycle(foreground = true)
    }

    // ---- update check ----

    private fun refreshUpdatesIfDue(nudge: Boolean = false) {
        val api = openApi ?: return
        // The check is stale once at least UPDATE_INTERVAL_SECONDS have passed since the last
        // success; a nudge skips this test.
        val stale = now() - prefs.updatesCheckedAt >= UPDATE_INTERVAL_SECONDS
        if (!stale && !nudge) return
        scope.launch {
            val result = try {
                io { api.updates() }
            } catch (_: ApiException) {
                // A failed check leaves updatesCheckedAt alone, so the next call retries instead
                // of waiting a full interval.
                return@launch
            }
            prefs.updatesCheckedAt = now()
            applyReleases(result.releases)
        }
    }

    private fun applyReleases(releases: List<AppRelease>?) {
        // Only the first release is considered. A null or empty list leaves the update state as it
        // is.
        val latest = releases?.firstOrNull() ?: return
        val newer = Updater.isNewer(latest, than = Updater.installedVersion(app))
        update = if (newer) UpdateState.Available(latest) else UpdateState.Idle
        if (newer && autoUpdateOn && !Updater.isMetered(app)) {
            scope.launch { downloadUpdate() }
        }
    }

    // ---- helpers ----

    private fun now(): Long = Environment.now()
    fun show(
        text: String,
        warning: Boolean = false,
        millis: Long = 4_000,
    ) {
        // Cancelling the previous hide job gives the new toast its full duration.
        toastJob?.cancel()
        // The increasing id makes each toast distinct, even when the same text is shown twice.
        toastSeq += 1
        toast = ToastMessage(toastSeq, text, warning)
        toastJob = scope.launch {
            delay(millis)
            toast = null
        }
    }

    /** Shows a warning toast after a short delay. */
    private fun showLater(text: String) {
        // The warning toast appears 2.8 seconds after the call.
        scope.launch { delay(2_800); show(text, warning = true) }
    }

    data class ToastMessage(val id: Long, val msg: String, val warning: Boolean)
}

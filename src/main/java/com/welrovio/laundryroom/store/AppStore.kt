package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.data.Appearance
import com.welrovio.laundryroom.data.BookingPlan
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.ServerClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide store of the app's state. One instance, obtained through
 * [get] and bound to the application context.
 *
 * The UI-facing state lives in Compose `mutableStateOf` properties so the UI
 * recomposes whenever they change.
 */
class AppStore private constructor(private val app: Context) {

    // ── convenience ──
    private val prefs = Prefs.get(app)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its siblings.
     * Main.immediate runs work at once when already on the main thread instead of re-posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── Compose-observable state ──
    var phase: Phase by mutableStateOf(Phase.Launching)
        private set
    var state: LaundryState? by mutableStateOf(null)
        private set
    var isOffline: Boolean by mutableStateOf(false)
        private set
    var isBusy: Boolean by mutableStateOf(false)
        private set
    var timers: Map<Int, LaundryTimer> by mutableStateOf(emptyMap())
        private set
    var liveMachines: Set<Int> by mutableStateOf(emptySet())
        private set
    var serverUrl: String? by mutableStateOf(null)
        private set

    var isObserver: Boolean by mutableStateOf(false)
        private set
    /**
     * False while no state has loaded yet.
     */
    val isDemo: Boolean get() = state?.isDemo == true
    var tab: AppTab by mutableStateOf(AppTab.Floor)
    var floorPage: FloorPage? by mutableStateOf(null)
    var facilityPage: FacilityPage? by mutableStateOf(null)
    var youPage: YouPage? by mutableStateOf(null)
    var laundrySection: LaundrySection by mutableStateOf(LaundrySection.Machines)
    var pendingPost: Int? by mutableStateOf(null)
    var pendingMachineLink: String? by mutableStateOf(null)
    var toast: ToastMessage? by mutableStateOf(null)
        internal set
    var permissionAlert: PermissionAlert? by mutableStateOf(null)
    var showSetup: Boolean by mutableStateOf(false)
        private set
    /**
     * Settings are seeded from prefs once, when the store is created, and are not re-read
     * afterwards.
     */
    var notificationsOn: Boolean by mutableStateOf(prefs.notificationsOn)
        private set
    var doneAlarmOn: Boolean by mutableStateOf(prefs.doneAlarmOn)
        private set
    var bookingAlarmOn: Boolean by mutableStateOf(prefs.bookingAlarmOn)
        private set
    var bookingAlarmLead: Int by mutableStateOf(prefs.bookingAlarmLead)
        private set
    var calendarSyncOn: Boolean by mutableStateOf(prefs.calendarSyncOn)
        private set
    var liveOn: Boolean by mutableStateOf(prefs.liveOn)
        private set
    var showAdminTab: Boolean by mutableStateOf(prefs.showAdminTab)
        private set
    var classicTimer: Boolean by mutableStateOf(prefs.classicTimer)
        private set

    /**
     * Updates the observable value and the saved preference together, so the choice survives a
     * restart and the UI recomposes now.
     */
    fun changeClassicTimer(on: Boolean) {
        classicTimer = on
        prefs.classicTimer = on
    }

    var update: UpdateState by mutableStateOf(UpdateState.Idle)
        internal set

    var autoUpdateOn: Boolean by mutableStateOf(prefs.autoUpdateOn)
        private set

    var updateBannerDismissed: Boolean by mutableStateOf(false)

    val versionName: String get() = "1.5.3.47"

    // ── Admin ──
    var adminOverview: AdminOverview? by mutableStateOf(null)
        private set
    var adminError: String? by mutableStateOf(null)
        private set

// ── plumbing ──
private var refreshSeq = 0
private var clock: ServerClock? = null
private var isForeground = false
private var isReconciling = false
private var lastArtSync = 0L
private var lastPlans: List<BookingPlan>? = null
private var lastPushCheck = 0L
private var needsReconcile = false
private var passkeyClient: PasskeyClient? = null
private var permissionRequester: (suspend (List<String>) -> Boolean)? = null
private var pollJob: Job? = null
private var toastJob: Job? = null
private var toastSeq = 0L
private var token: String? = null
private var triedObserver = false
private var whatsNewChecked = false

// ── Admin internals ──
private var selectedDay: String? = null

// ── Appearance ──
    // Restored from the saved JSON, if there is any and it parses.
    var appearance: Appearance? by mutableStateOf(prefs.appearanceJson?.let { Json.parseObject(it) }?.let { Appearance.from(it) })
        private set
    var themePick: ThemePick? by mutableStateOf(null)
        private set

// ── Announcements ──
    private val seenAnnouncements = HashSet<Int>()
    private val liveShownAt = HashMap<Int, Long>()

    /**
     * A LinkedHashSet keeps read broadcasts in the order they were added.
     */
    private val broadcastsRead: MutableSet<Int> = LinkedHashSet()

    companion object {
        // Volatile makes the assigned instance visible to threads that read it outside the lock in
        // get and peek.
        @Volatile
        private var instance: AppStore? = null

        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                // The second null check runs under the lock, so two threads that both saw null
                // construct only one store. The application context is kept so the store never
                // holds on to an Activity.
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /** The instance if it has been created, else null. */
        fun peek(): AppStore? = instance
    }
}

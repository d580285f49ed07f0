package com.welrovio.laundryroom.store

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.welrovio.laundryroom.data.ActionResult
import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.data.AdminSafety
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.AppTheme
import com.welrovio.laundryroom.data.Appearance
import com.welrovio.laundryroom.data.Ask
import com.welrovio.laundryroom.data.BookingPlan
import com.welrovio.laundryroom.data.BuildingHome
import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.data.EventsList
import com.welrovio.laundryroom.data.Facility
import com.welrovio.laundryroom.data.FeedbackAdmin
import com.welrovio.laundryroom.data.FeedbackMine
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HousingInvoiceList
import com.welrovio.laundryroom.data.HacksList
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.data.HomeSub
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.InvoiceList
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineKind
import com.welrovio.laundryroom.data.MachineLinks
import com.welrovio.laundryroom.data.MachineStatus
import com.welrovio.laundryroom.data.MembersList
import com.welrovio.laundryroom.data.MessageBoard
import com.welrovio.laundryroom.data.ModerationOverview
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.Passkeys
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.Property
import com.welrovio.laundryroom.data.RaPicker
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.data.RolesOverview
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.data.ServerClock
import com.welrovio.laundryroom.data.ServerConfig
import com.welrovio.laundryroom.data.ServerTime
import com.welrovio.laundryroom.data.Servers
import com.welrovio.laundryroom.data.Surrounding
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.Tips
import com.welrovio.laundryroom.data.UpdatesList
import com.welrovio.laundryroom.data.UsageReport
import com.welrovio.laundryroom.data.objects
import com.welrovio.laundryroom.data.str
import com.welrovio.laundryroom.services.Arts
import com.welrovio.laundryroom.services.CalendarSync
import com.welrovio.laundryroom.services.InboxWorker
import com.welrovio.laundryroom.services.Media
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Push
import com.welrovio.laundryroom.services.SafetyWidgets
import com.welrovio.laundryroom.services.Scheduled
import com.welrovio.laundryroom.services.Scheduler
import com.welrovio.laundryroom.services.Updater
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // The floor home's face while the building view is on: the building or the floor.
    var homeSub: HomeSub by mutableStateOf(HomeSub.Floor)
    /** The building view is on where the room shares things with the whole building. */
    val buildingOn: Boolean get() = state?.visibility?.options?.contains("building") == true
    /** The building page's data; null until it has loaded. */
    var buildingHome: BuildingHome? by mutableStateOf(null)
        private set
    var facilityPage: FacilityPage? by mutableStateOf(null)
    var youPage: YouPage? by mutableStateOf(null)

    /** A null [youPage] is the You menu. */
    fun openYouPage(page: YouPage) { youPage = page }

    fun popYouPage() { youPage = null }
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
private var lastPlans: List<BookingPlan>? = null
private var pollJob: Job? = null
private var toastJob: Job? = null
private var toastSeq = 0L
private var triedObserver = false
private var whatsNewChecked = false

// ── Admin internals ──
private var selectedDay: String? = null

// ── Appearance ──
    // Restored from the saved JSON, if there is any and it parses.
    var appearance: Appearance? by mutableStateOf(prefs.appearanceJson?.let { Json.parseObject(it) }?.let { Appearance.from(it) })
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

    /** Passkey ceremonies; null until one is set. */
    var passkeyClient: PasskeyClient? = null

    /** Asks for runtime permissions; returns true when they were granted. */
    var permissionRequester: (suspend (List<String>) -> Boolean)? = null

    /** The session token; null when signed out. */
    private var token: String? = null

    /** The session token, for the cookie of the full web admin page (`ui/AdminWebScreen.kt`); null when signed out. */
    val sessionToken: String? get() = token

    val isAdmin: Boolean
        get() = state?.admin?.isAdmin == true

    /** A theme picked but not yet confirmed by the server; null when none is pending. */
    var themePick by mutableStateOf<String?>(null)

    /** The theme to show: the pending pick, resolved against the current appearance. */
    val theme: AppTheme?
        get() = appearance?.current(themePick)

    /** Adopt a new appearance and save it to prefs; null and unchanged ones are ignored. */
    private fun takeAppearance(a: Appearance?) {
        // Skipping an equal appearance avoids rewriting prefs and triggering recomposition for
        // nothing.
        if (a == null || a == appearance) return
        appearance = a
        prefs.appearanceJson = Json.stringify(a.raw)
    }

    /**
     * Show the chosen theme at once and save it on the server. A null [id] stands for the
     * appearance's default theme.
     */
    suspend fun chooseTheme(id: String?) {
        // The pick shows at once; clearing it after the save lets the theme follow the appearance
        // again.
        themePick = id ?: appearance?.default
        perform("/api/appearance", mapOf("theme" to id))
        themePick = null
    }

    /**
     * Set this device's language. Stored locally and, when signed in, saved to the account.
     * [choice] is a language code, or null for "follow my device settings".
     */
    /** The language choice in effect ("auto" or a code of [I18n.CHOICES]), for the screens to read. */
    val language = mutableStateOf(I18n.choice(app))

    fun changeLanguage(code: String) {
        language.value = code
        launch { chooseLanguage(code) }
    }

    suspend fun chooseLanguage(choice: String?) {
        I18n.setChoice(app, choice ?: "auto")
        // Save both the choice and the language it resolved to.
        val lang = I18n.lang
        // Signed out, the choice is kept only on this device.
        api?.let { c ->
            io { c.saveLanguage(choice, lang) }
        }
    }

    /** Make a theme the default for everyone in the household. */
    suspend fun makeThemeDefault(id: String?) {
        perform("/api/appearance", mapOf("theme" to id, "everyone" to true))
    }

    /** True when the server offers admin rights and this account doesn't hold them yet. */
    val canClaimAdmin: Boolean
        get() = state?.admin?.available == true && !isAdmin

    /** True while the booking limit isn't used up. */
    val canBookMore: Boolean
        get() = state?.let { it.limit.used < it.limit.max } ?: false

    /** The longest a timer may run, as the server says; 240 minutes when it says nothing. */
    val maxTimerMinutes: Int
        get() = state?.maxTimer ?: 240

    /** The timer lengths offered for the current state. */
    val timerPresets: List<Int>
        get() = Texts.timerPresets(state, maxTimerMinutes)

    /**
     * The inbox items to list: those tied to one of the asks, announcement items while
     * announcements are shown, grouped notes and items shown as safety notices are left out,
     * since they are shown elsewhere.
     */
    val visibleInbox: List<InboxItem>
        get() {
            val s = state ?: return emptyList()
            val ownAsks = s.asks.map { it.id }.toSet()
            return s.inbox.filter { item ->
                val own = item.ref != null && item.ref in ownAsks
                // Announcement items are hidden only while announcements are listed; with none,
                // they stay in the inbox.
                val kept = item.isAnnouncement && s.announcements.isNotEmpty()
                val mirrored = NoteGroup.of(item.kind) != null
                !(own || kept || mirrored || item.shownAsSafety)
            }
        }

    /** Passkeys need API 28+. */
    val passkeysAvailable: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** Built fresh on every call, so it always carries the current token; null when signed out. */
    private val api: ApiClient?
        get() = serverUrl?.takeIf { token != null }?.let { ApiClient(it, token = token) }

    val mediaApi get() = api

    /** A member's photo from `/api/media/`, kept in memory once loaded; null signed out or when it can't be read. */
    suspend fun avatarImage(url: String): ImageBitmap? {
        val api = this.api ?: return null
        return Media.cached(url) ?: Media.load(api, url)
    }

    /**
     * Unlike api, this works while signed out and only adds the token when one is held.
     */
    private val openApi: ApiClient? get() = serverUrl?.let { ApiClient(it, token = token) }
    private val demoSession: Boolean get() = ApiClient.isDemoToken(token)

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    // --- push notifications -------------------------------------------------------------

    /**
     * Keep the push token registered with the server. Only when the server supports push, the
     * user wants notifications and push is available; not for demo sessions or observers.
     * Rate-limited to one check every ten minutes, and skipped when the same token was
     * registered within the last day, unless [force] is set.
     */
    suspend fun registerPushIfDue(force: Boolean = false) {
        val api = api ?: return
        val s = state ?: return
        if (!s.androidPush || !this.notificationsOn || demoSession || isObserver) return
        if (!Push.available) return
        // The stamp is set before the push token is fetched, so a failed fetch or registration
        // still waits the full ten minutes (600,000 ms) before the next try; only force skips it.
        if (!force && now() - lastPushCheck < 10 * 60 * 1000L) return
        lastPushCheck = now()
        // This local shadows the session token field; it is the device's push token.
        val token = io { Push.token() } ?: return
        // Registered already for THIS token recently and nothing forced a refresh → done.
        if (!force && token == prefs.pushToken && now() - prefs.pushTokenAt < 24 * 3600_000L) return
        val ok = try {
            io { api.action("/api/fcm", mapOf("token" to token)) }.ok
        } catch (_: ApiException) { false }
        // The token is stored only after the server accepted it, so a failed or rejected call is
        // retried at the next due check.
        if (ok) { prefs.pushToken = token; prefs.pushTokenAt = now() }
    }

    /** Unregister this device's push token and forget it locally. No-op without a token. */
    private suspend fun unregisterPush() {
        val api = api ?: return
        val token = prefs.pushToken ?: return
        // The local token is forgotten even when the server call fails.
        try { io { api.action("/api/unfcm", mapOf("token" to token)) } } catch (_: ApiException) { }
        prefs.pushToken = null
        prefs.pushTokenAt = 0L
    }

    /** True when push is actually delivering on this device (server support + we hold a token). */
    val pushActive: Boolean
        get() = state?.androidPush == true && Push.available && notificationsOn && prefs.pushToken != null

    /**
     * Stock art, tips and language catalogs are refreshed from the server in the background,
     * at most once every ten minutes. These calls carry no session token.
     */
    private var lastArtSync = 0L
    private var lastPushCheck = 0L

    private fun syncArtsIfDue(serverUrl: String) {
        // The stamp is set before the jobs are launched, so further calls within ten minutes start
        // nothing, even if the first sync fails.
        if (now() - lastArtSync < 10 * 60 * 1000L) return
        lastArtSync = now()
        scope.launch {
            val changed = io { Arts.sync(app, ApiClient(serverUrl, null)) }
            if (changed) Arts.bump()
        }
        scope.launch { loadTips(serverUrl) }
        // Keep the language catalogs in step too.
        scope.launch { io { I18n.refreshFromServer { lang -> ApiClient(serverUrl, null).i18nCatalog(lang) } } }
    }

    /** Laundry tips, if any have been loaded. */
    var tips by mutableStateOf<Tips?>(null)
        private set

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
            else show(e.message ?: "Couldn't load What's new.", warning = true)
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

    /** The RA picker from /api/safety/ras; null until loaded or when the server sends nothing. */
    var raPicker by mutableStateOf<RaPicker?>(null)
        private set

    /** Send a cleaning notice, then reload the cleaning card. */
    suspend fun sendCleaningNotice(to: String?, group: Int?, text: String?): Boolean {
        val result = perform("/api/cleaning/notify", mapOf("to" to to, "group" to group, "text" to text))
        // Reloads even when the send returned no result or a failed one.
        loadCleaning()
        return result?.ok == true
    }

    /** Report a room fault, then refresh. */
    suspend fun saveRoomFault(url: String?) {
        perform("/api/fault/room", mapOf("url" to url))
        refresh()
    }

    /** Set the fault on a facility, then refresh (and reload the admin view when it's loaded). */
    suspend fun setFacilityFault(facility: String?, url: String?) {
        perform("/api/admin/facilities", mapOf("action" to "fault", "facility" to facility, "url" to url))
        refresh()
        // The admin view is reloaded only when it was already loaded, so a fault never triggers a
        // first admin fetch.
        if (adminOverview != null) loadAdmin()
    }

    /** Admin facility management: post the body, then refresh. */
    suspend fun facilityAdmin(body: Map<String, Any?>): Boolean {
        val ok = adminAct("/api/admin/facilities", body)
        refresh()
        return ok
    }

    /** Add a facility of [type] named [name] to the floor. */
    suspend fun addFacility(type: String, name: String): Boolean =
        facilityAdmin(mapOf("action" to "add", "type" to type, "name" to name))

    /** Mail [facility]'s fault reports to [email], who is [name]; [notify]: on each report. */
    suspend fun addFacilityAccess(facility: AdminFacilities.Item, email: String, name: String, notify: Boolean): Boolean =
        facilityAdmin(mapOf("action" to "access", "facility" to facility.id, "email" to email, "name" to name, "notify" to notify))

    /** Load the RA picker; a lost login leaves, other errors show a banner. */
    suspend fun loadRaPicker() {
        val api = api ?: return
        try {
            val map = io { api.getJson("/api/safety/ras") }
            raPicker = if (map != null) RaPicker.from(map) else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) {
                leave()
            } else {
                show(e.message ?: "Couldn't load the list.", true)
            }
        }
    }

    /** Save the chosen RAs, then reload the Safety page. */
    suspend fun saveRas(ids: List<String>?): Boolean {
        val result = perform("/api/safety/ras", mapOf("ids" to ids))
        loadSafety()
        return result?.ok == true
    }

    /** Switch to the Safety page, optionally focused on one broadcast, and load it. */
    fun openSafety(broadcast: Int? = null) {
        tab = AppTab.Floor
        floorPage = FloorPage.Safety
        safetyFocus = broadcast
        launch { loadSafety() }
    }

    /** The safety card the widgets last saved. */
    val savedSafety: SafetyCard?
        get() = SafetyWidgets.saved(app)

    /** Fetch the Safety page and, outside a demo, save it for the widgets. */
    suspend fun loadSafety() {
        // Falls back to the open client when there is no login, and does nothing when neither
        // exists.
        val client = api ?: openApi ?: return
        try {
            val map = io {
                // Observers, and callers with only the open client, read the public endpoint; only
                // a logged-in non-observer gets the full page.
                client.getJson(if (!isObserver && api != null) "/api/safety" else "/api/public/safety")
            }
            val card = if (map != null) SafetyCard.from(map) else null
            safetyCard = card
            // A null body is read as a server too old to offer this page, and clears any earlier
            // card.
            safetyError = if (card == null) "The Safety page needs a newer server." else null
            if (card != null && map != null) {
                // Demo data is never written to the widgets, so they keep the last real card.
                if (state?.isDemo != true) SafetyWidgets.save(app, map)
            }
            if (card == null) return
            val alerts = card.alerts
            // Admins need the member list for the alert recipients.
            if (alerts != null && alerts.admin && members == null) loadMembers()
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) {
                leave()
            } else {
                safetyError = e.message ?: "Couldn't load the Safety page."
            }
        }
    }

    /** Send an urgent alert, then reload the Safety page. */
    suspend fun sendUrgent(to: String?, reason: String?, where: String?): Boolean {
        val result = perform("/api/urgent", mapOf("to" to to, "reason" to reason, "where" to where))
        loadSafety()
        return result?.ok == true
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
            if (r.error != null) { show(r.message ?: "That didn't work.", warning = true); null }
            else Pair((r.raw["recipients"] as? Double)?.toInt() ?: 0, r.message ?: "")
        } catch (e: ApiException) { show(e.message ?: "Couldn't reach the server.", warning = true); null }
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

    /** The first time a given broadcast is opened, silently report "read".
     *  Fire-and-forget; a no-op for your own broadcast, in demo mode, and on
     *  repeat opens. */
    fun markBroadcastRead(b: Broadcast) {
        if (b.fromMe || b.id in broadcastsRead) return
        if (state?.isDemo == true) return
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

    // --- Admin ---
    suspend fun loadAdminSafety() {
        val api = api ?: return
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
        val api = api ?: return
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
        val api = api ?: return
        try { val raw = io { api.getJson("/api/feedback") }; feedback = raw?.let { FeedbackMine.from(it) } }
        catch (e: ApiException) { if (e.kind == ApiException.Kind.Unauthorized) leave() }
    }

    // --- Admin feedback inbox ---
    var adminFeedback: FeedbackAdmin? by mutableStateOf(null)
        private set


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

    /** Loads the building page. A failure keeps the last page and says why. */
    suspend fun loadBuilding() {
        val api = api ?: return
        try {
            buildingHome = io { api.buildingHome() }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "Couldn't load the building.", true)
        }
    }

    /** Views the floor [code]: every request names it in `X-Floor` from now on. */
    suspend fun selectFloor(code: String) {
        ApiClient.viewFloor = code
        refresh()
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
            facility.ready -> facilityRoute(facility)
            else -> FacilityPage.Other(facility)
        }
    }

    /** The page a facility's card opens: the laundry room, a ready facility's own page, or "coming soon". */
    fun facilityRoute(facility: Facility): FacilityPage = when {
        !facility.ready -> FacilityPage.Other(facility)
        facility.isLaundry -> FacilityPage.Laundry
        else -> FacilityPage.Page(facility)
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

    // Pending re-authentication prompt; null while none is open.
    var reauthPrompt: kotlinx.coroutines.CompletableDeferred<String?>? by mutableStateOf(null)

    // --- message board ---

    /** Post to the board. Returns true when the server accepted it. */
    suspend fun boardPost(text: String, anon: Boolean, visibility: String): Boolean {
        val r = boardAct("/api/board", mapOf("text" to text, "anon" to anon, "visibility" to visibility))
        // A null result counts as not accepted.
        return r?.ok == true
    }

    suspend fun setNotifyPref(key: String, on: Boolean) {
        perform("/api/notify-prefs", mapOf("key" to key, "on" to on))
    }

    suspend fun changeVisibility(item: String, to: String, notify: Boolean) {
        perform("/api/visibility", mapOf("item" to item, "to" to to, "notify" to notify))
        // Each list is refreshed only if it is already loaded (non-null); the item prefix picks
        // which one.
        if (item.startsWith("post:") && messageBoard != null) loadBoard()
        if (item.startsWith("event:") && eventsList != null) loadEvents()
    }

    suspend fun boardDelete(id: Int) { boardAct("/api/board/delete", mapOf("id" to id)) }

    suspend fun boardReport(id: Int, reason: ReportReason, why: String): Boolean {
        val r = boardAct("/api/board/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
        // Success here is the reported flag, not ok.
        return r?.reported == true
    }

    suspend fun boardReplyReport(id: Int, reason: ReportReason, why: String): Boolean {
        val r = boardAct("/api/board/reply/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
        return r?.reported == true
    }

    suspend fun boardMute(id: Int) { boardAct("/api/board/mute", mapOf("id" to id)) }

    suspend fun boardUnmuteAll() {
        // Same endpoint as muting one post; clear takes the place of an id.
        boardAct("/api/board/mute", mapOf("clear" to true))
    }

    /** Block the author, then reload the board. */
    suspend fun boardBlock(uid: String) {
        perform("/api/block", mapOf("uid" to uid, "on" to true))
        // Reloads every time, unlike changeVisibility, even if the board was never loaded.
        loadBoard()
    }

    // Admin actions on a board post.
    suspend fun boardRemove(id: Int) {
        boardAct("/api/admin/board", mapOf("action" to "remove", "id" to id))
    }

    suspend fun boardAskWho(id: Int, why: String) {
        boardAct("/api/admin/board", mapOf("action" to "reveal", "id" to id, "why" to why))
    }

    // --- board replies ---

    /** Post a reply under the post `post`. Returns false when it wasn't accepted. */
    suspend fun boardReply(post: Int, text: String, anon: Boolean): Boolean {
        val r = boardAct("/api/board/reply", mapOf("post" to post, "text" to text, "anon" to anon))
        return r?.ok == true
    }

    /** Delete your own reply. */
    suspend fun boardReplyDelete(id: Int) {
        boardAct("/api/board/reply/delete", mapOf("id" to id))
    }

    suspend fun boardReplyMute(id: Int) {
        boardAct("/api/board/reply/mute", mapOf("id" to id))
    }

    /** An admin removes someone's reply, as [boardRemove] does a post. */
    suspend fun boardReplyRemove(id: Int) {
        boardAct("/api/admin/board", mapOf("action" to "remove", "kind" to "reply", "id" to id))
    }

    /** The inbox items whose kind belongs to the group. */
    fun notes(group: NoteGroup): List<InboxItem> =
        state?.inbox?.filter { it.kind in group.kinds }.orEmpty()

    /** Clear without opening: drop this group's notes locally and mark them seen on the server. */
    suspend fun markSeen(group: NoteGroup) {
        val ids = notes(group).map { it.id }
        // Without an api, nothing changes, not even local state.
        val api = this.api ?: return
        // With no matching notes, no request is sent and state is left as is.
        if (ids.isEmpty()) return
        // The inbox is trimmed before the server call so the notes disappear at once; a failed
        // call is swallowed, so they stay hidden locally even if the server never marked them
        // seen.
        state = state?.let { s -> s.copy(inbox = s.inbox.filter { it.kind !in group.kinds }) }
        try { io { api.action("/api/seen", mapOf("ids" to ids)) } } catch (e: ApiException) {}
    }

    /** Open the floor page that matches a note group. */
    fun open(group: NoteGroup) {
        tab = AppTab.Floor
        // The when is exhaustive, so a new NoteGroup needs a matching FloorPage here.
        floorPage = when (group) { NoteGroup.Posts -> FloorPage.Posts; NoteGroup.Events -> FloorPage.Events; NoteGroup.Cleaning -> FloorPage.Cleaning }
    }


    /**
     * Satisfies the reauth gate a sensitive request hit, so the caller can retry:
     * a passkey when the member has one and this device supports them, else by
     * asking for the password. Returns whether the reauth succeeded.
     */
    private suspend fun reauthenticate(client: ApiClient): Boolean {
        val passkeys = passkeyClient
        // The passkey path runs only when the member has registered passkeys. A null challenge, a
        // failed check or an error all fall through to the password prompt below.
        if (passkeysAvailable && passkeys != null && state?.me?.passkeys?.isNotEmpty() == true) {
            try {
                val challenge = io { client.reauthOptions() }
                if (challenge != null) {
                    val credential = passkeys.get(challenge.requestJson)
                    val result = io {
                        client.action(
                            "/api/reauth",
                            mapOf(
                                "challengeId" to challenge.challengeId,
                                "credential" to Passkeys.loginCredential(credential)
                            )
                        )
                    }
                    if (result.ok) return true
                    show(result.message ?: "That passkey didn't work.", true)
                }
            } catch (e: PasskeyException) {
                // A cancelled passkey sheet falls through to the password quietly.
                if (!e.cancelled) show(e.message ?: "The passkey didn't work.", true)
            } catch (e: ApiException) {
                show(e.message ?: "That didn't work.", true)
            }
        }

        // Only an explicit false stops here; an unknown member (null) still gets the password
        // prompt.
        if (state?.me?.hasPassword == false) {
            show("Add a passkey or set a password on the You page first.", true)
            return false
        }
        // Ask the UI for the password; completing the prompt with null cancels.
        val prompt = CompletableDeferred<String?>()
        // Any earlier prompt still waiting is completed with null first, so its caller returns
        // false instead of waiting forever; only the newest prompt is live.
        reauthPrompt?.complete(null)
        reauthPrompt = prompt
        val password = prompt.await()
        reauthPrompt = null
        // A cancelled or blank prompt fails without sending a request.
        if (password.isNullOrEmpty()) return false
        return try {
            val result = io { client.action("/api/reauth", mapOf("password" to password)) }
            if (!result.ok) show(result.message ?: "That didn't match. Try again.", true)
            result.ok
        } catch (e: ApiException) {
            show(e.message ?: "That didn't work.", true)
            false
        }
    }

    // Admin-only roles overview.
    var roles by mutableStateOf<RolesOverview?>(null)
        private set
    var rolesError by mutableStateOf<String?>(null)
        private set

    suspend fun loadRoles() {
        val api = api ?: return
        // Non-admins never send the request, and roles keeps its previous value.
        if (!isAdmin) return
        try {
            val json = io { api.getJson("/api/admin/roles") }
            roles = json?.let { RolesOverview.from(it) }
            rolesError = if (roles == null) "The server doesn't have roles yet." else null
        } catch (e: ApiException) {
            // Unauthorized calls leave() instead of recording an error.
            if (e.kind == ApiException.Kind.Unauthorized) leave() else rolesError = e.message
        }
    }

    /** The roles reload within the action, after a refused change too, so they hold what the server has once the store is free. */
    suspend fun rolesAct(body: Map<String, Any?>): Boolean =
        perform("/api/admin/roles", body, reload = ::loadRoles)?.ok == true

    /**
     * Asks the server to reveal one protected value, giving the reason, then
     * reloads the message board if one is loaded.
     */
    suspend fun safetyReveal(kind: String, id: Int, why: String) {
        perform("/api/admin/safety-reveal", mapOf("kind" to kind, "id" to id, "why" to why))
        // The board is reloaded only if one is already loaded.
        if (messageBoard == null) return
        loadBoard()
    }

    // ---- Cleaning team ----
    var cleaning by mutableStateOf<CleaningState?>(null)
        private set
    var cleaningError by mutableStateOf<String?>(null)
        private set

    suspend fun loadCleaning() {
        val api = api ?: return
        try {
            val json = io { api.getJson("/api/cleaning") }
            cleaning = json?.let { CleaningState.from(it) }
            cleaningError = if (cleaning == null) "The server doesn't have the cleaning team yet." else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave() else cleaningError = e.message
        }
    }



    /** Run a cleaning action, then reload the cleaning state. */
    suspend fun cleaningAct(what: String, body: Map<String, Any?>) {
        perform("/api/cleaning/$what", body)
        loadCleaning()
    }

    // region Life Hacks

    /** The life hacks list, null until loaded or when the server has none. */
    var hacksList: HacksList? by mutableStateOf<HacksList?>(null)
        private set

    /** Set when hacks fail to load; cleared on the next successful refresh. */
    var hacksError: String? by mutableStateOf(null)
        private set

    /** Pull the hacks list once. No-op without a configured server. */
    suspend fun loadHacks() {
        val url = serverUrl ?: return
        try {
            val dict = io { ApiClient(url, null).getJson("/api/hacks") }
            hacksList = dict?.let { HacksList.from(it) }
            // A null response and an unparseable one both clear the list and set this message.
            hacksError = if (hacksList == null) "The server doesn't have life hacks yet." else null
        } catch (error: ApiException) {
            // On failure the previously loaded list is kept alongside the error.
            hacksError = error.message
        }
    }

    /**
     * Open the hacks page: a facility filter on the facilities tab opens
     * there, anything else switches to the floor tab.
     */
    fun openHacks(filter: HackFilter) {
        // A facility filter stays on the facilities tab only when that tab is already open.
        if (filter is HackFilter.Facility && tab == AppTab.Facilities) {
            facilityPage = FacilityPage.Hacks(filter.id)
        } else {
            tab = AppTab.Floor
            floorPage = FloorPage.Hacks(filter)
        }
    }

    // endregion

    // region Events

    /** The events list from /api/events, null while loading. */
    var eventsList: EventsList? by mutableStateOf<EventsList?>(null)
        private set

    /** Set when the events fetch fails; cleared on the next successful refresh. */
    var eventsError: String? by mutableStateOf(null)
        private set

    /** Event id to open once on the board. */
    var pendingEvent: Int? by mutableStateOf<Int?>(null)

    /** One-shot signal to open the new-post sheet. */
    var composePost: Boolean by mutableStateOf(false)

    /** One-shot signal to open the new-event sheet, sibling of composePost. */
    var composeEvent: Boolean by mutableStateOf(false)

    /** Go to the board with the new-post sheet already open. */
    fun newPost() {
        tab = AppTab.Floor
        floorPage = FloorPage.Posts
        composePost = true
    }

    /** Go to the event board with the new-event sheet already open. */
    fun newEvent() {
        tab = AppTab.Floor
        floorPage = FloorPage.Events
        composeEvent = true
    }

    /** Pull the events list once; an unauthorized session leaves. */
    suspend fun loadEvents() {
        val api = api ?: return
        try {
            val dict = io { api.getJson("/api/events") }
            eventsList = dict?.let { EventsList.from(it) }
            eventsError = if (eventsList == null) "The server doesn't have the event board yet." else null
        } catch (error: ApiException) {
            // An unauthorized session leaves instead of recording an error.
            if (error.kind == ApiException.Kind.Unauthorized) leave()
            else eventsError = error.message
        }
    }

    /** Perform an event action, then reload the events list. */
    private suspend fun eventAct(path: String, body: Map<String, Any?>): ActionResult? {
        val result = perform(path, body)
        // The list is reloaded even when the action failed and perform returned null.
        loadEvents()
        return result
    }

    /** Past events; null until first loaded. */
    var eventsPast: EventsList? by mutableStateOf<EventsList?>(null)
        private set

    /** One-shot deep link like pendingEvent: open Life Hacks on this hack. */
    var pendingHack: Int? by mutableStateOf<Int?>(null)

    /** Pull the past events. */
    suspend fun loadEventsPast() {
        val api = api ?: return
        try {
            val dict = io { api.getJson("/api/events", "when=past") }
            eventsPast = dict?.let { EventsList.from(it) }
        } catch (error: ApiException) {
            // Past events report failures through show() rather than eventsError.
            if (error.kind == ApiException.Kind.Unauthorized) leave()
            else show(error.message ?: "Couldn't load past events.", true)
        }
    }

    /**
     * Upload one image and hand back (mediaId, url), or null on any
     * failure. Without a url from the server the media path is used.
     */
    suspend fun uploadPoster(kind: String, base64: String, w: Int, h: Int): Pair<String, String>? {
        val body = mapOf<String, Any?>("kind" to kind, "data" to base64, "w" to w, "h" to h)
        val result = perform("/api/media", body) ?: return null
        val id = result.raw.str("id") ?: return null
        // For example, id "7" with no url gives ("7", "/api/media/7").
        return id to (result.raw.str("url") ?: "/api/media/$id")
    }

    /** Save an event; returns whether the server accepted it. */
    suspend fun saveEvent(body: Map<String, Any?>): Boolean {
        val result = eventAct("/api/events", body)
        // A null result counts as rejected.
        return result?.ok == true
    }

    suspend fun cancelEvent(id: Int) {
        eventAct("/api/events/cancel", mapOf("id" to id))
    }

    suspend fun signUp(id: Int, on: Boolean) {
        eventAct("/api/events/signup", mapOf("id" to id, "on" to on))
    }

    suspend fun reportEvent(id: Int, reason: ReportReason, why: String) {
        eventAct("/api/events/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
    }

    // endregion

    // region What's New

    /** Short version for the what's-new sheet, null when nothing is to be shown. */
    var whatsNewToShow: String? by mutableStateOf<String?>(null)
        private set

    private fun checkWhatsNew() {
        if (whatsNewChecked || isObserver) return
        // The flag is set before any work, so the check runs at most once per store. An observer
        // returns before it is set and is checked again on a later call.
        whatsNewChecked = true
        val short = Texts.shortVersion(versionName)
        // A fresh install has never been updated.
        val fresh = try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // Equal install and update times mean the app has never been updated.
            info.firstInstallTime == info.lastUpdateTime
        } catch (e: Exception) {
            // If package info can't be read, the install is treated as not fresh.
            false
        }
        if (Texts.shouldShowWhatsNew(versionName, prefs.whatsNewSeen, fresh)) {
            whatsNewToShow = short
        } else {
            // When nothing is shown, the current version is recorded as seen, so the next
            // comparison starts from this version.
            prefs.whatsNewSeen = short
        }
    }

    fun whatsNewShown() {
        prefs.whatsNewSeen = Texts.shortVersion(versionName)
        whatsNewToShow = null
    }

    fun launch(block: suspend () -> Unit): Job =
        scope.launch { block() }

    private fun now(): Long = System.currentTimeMillis()

    // endregion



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
            isOffline = false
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
        isOffline = false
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
        lookedUpServer = url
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
        password: String, code: String, room: String = "", turnstileToken: String? = null,
    ): String? {
        val url = baseUrl(server)
            ?: return ApiException.badAddress().message
        return try {
            val newToken = io {
                ApiClient(url, null).authenticate(newAccount, name, password, code, room, turnstileToken = turnstileToken)
            }
            completeSignIn(url, newToken)
            null
        } catch (e: ApiException) {
            // A gated sign-in opens the server's security check; its token comes back to signIn.
            if (e.code > 0) challengeUrl = "$url/turnstile-login"
            e.message ?: "That didn't work. Try again."
        }
    }

    /** The security check page the Join screen shows, while the server asks for one. */
    var challengeUrl: String? by mutableStateOf(null)

    /** The server whose room was looked up last; its directory lists the homes. */
    private var lookedUpServer = AppConfig.DEFAULT_SERVER

    /** The homes in the directory that match [q], or null when the list can't be loaded. */
    suspend fun findProperties(q: String): List<Property>? = try {
        io { ApiClient(lookedUpServer, null).properties(q) }
    } catch (e: ApiException) {
        null
    }

    /** The name of the laundry room at [server], or null when it isn't one. */
    suspend fun checkServer(server: String): String? = lookUp(server)?.title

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


    /** The name a new passkey is saved under: the device model, or a generic label. */
    private val passkeyLabel: String
        get() = Build.MODEL?.trim()?.takeIf { it.isNotEmpty() } ?: "Android phone"

    /**
     * Sign in (or sign up, when [newAccount]) with a passkey. Returns null on success, an empty
     * string when the user cancelled the passkey prompt, and otherwise a message to show.
     */
    suspend fun signInWithPasskey(
        server: String,
        newAccount: Boolean,
        name: String,
        password: String,
        code: String,
        room: String = "",
    ): String? {
        val url = baseUrl(server) ?: return ApiException.badAddress().message
        // With no passkey client, this returns before any network request.
        val passkeys = passkeyClient ?: return "Passkeys aren't available right now. Use your password."
        val client = ApiClient(url, null)
        return try {
            val token = if (newAccount) {
                val challenge = io { client.passkeySignupOptions(name, code, password, room) }
                val response = passkeys.create(challenge.requestJson)
                io {
                    client.passkeySignup(
                        challenge.challengeId,
                        Passkeys.registrationCredential(response),
                        passkeyLabel,
                    )
                }
            } else {
                val challenge = io { client.passkeyLoginOptions() }
                val response = passkeys.get(challenge.requestJson)
                // The challenge id sends the signed response back against the challenge it
                // answers.
                io { client.passkeyLogin(challenge.challengeId, Passkeys.loginCredential(response)) }
            }
            completeSignIn(url, token)
            null
        } catch (e: ApiException) {
            e.message ?: "That didn't work. Try again."
        } catch (e: PasskeyException) {
            // An empty string tells the caller the user cancelled, so nothing should be shown; any
            // other passkey failure returns its message.
            if (e.cancelled) "" else e.message
        }
    }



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
        buildingHome = null
        ApiClient.viewFloor = null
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

    // ---- Polling ----

    // Ticks every 4 s; every fifth tick (20 s) refreshes regardless, the others
    // only when something is waiting on a quick reply.
    private fun startPolling() {
        // Cancels any previous loop so only one ticker runs.
        pollJob?.cancel()
        pollJob = scope.launch {
            var tick = 0L
            while (isActive) {
                delay(AppConfig.QUICK_POLL_MS)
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
            isOffline = false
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
                isOffline = true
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
        val myFloor = fresh.me.floor
        if (myFloor != null) {
            if (!myFloor.verified &&
                floorPage in listOf(FloorPage.Posts, FloorPage.Events, FloorPage.Cleaning, FloorPage.Members)) {
                floorPage = null
            }
            // The floor needs a room: ask once.
            if (myFloor.needsRoom && !fresh.isDemo && !prefs.roomAsked) {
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
            val client = api
            if (unseen.isNotEmpty() && client != null) {
                // Ids are recorded before the call, so a failed report is not retried on later
                // polls.
                seenAnnouncements.addAll(unseen)
                try { io { client.action("/api/seen", mapOf("ids" to unseen)) } } catch (_: ApiException) {}
            }
        }

        // A new inbox item: ask the server to push anything not pushed yet.
        if (fresh.inbox.any { it.id !in wasIds }) {
            api?.let { try { io { it.unpushedInbox() } } catch (_: ApiException) {} }
        }

        // Reconcile local notifications against the server's state.
        reconcile()
    }

    // ─── Reconciliation ──────────────────────────────────────────────────────────

    // Single-flight: a request that arrives during a run triggers one more pass.
    private var isReconciling = false
    private var needsReconcile = false

    /**
     * The flag is set before the busy check, so a call made during a run returns at once and the
     * running loop does one more pass for it.
     */
    private suspend fun reconcile() {
        needsReconcile = true
        if (isReconciling) return
        isReconciling = true
        try {
            while (needsReconcile) {
                // Cleared before the pass, not after, so a request that arrives mid-pass still
                // causes another loop.
                needsReconcile = false
                reconcileOnce()
            }
        } finally {
            // Reset in finally so a failing pass does not block every later reconcile.
            isReconciling = false
        }
    }

    private suspend fun reconcileOnce() {
        val s = state ?: return
        // A: drop local timers for machines that are no longer ours.
        for (id in timers.keys.toList()) {
            // Iterates a copy of the keys because clearTimer changes timers.
            if (s.machines.none { it.n == id && it.isMine }) clearTimer(id)
        }
        // B: adopt server end times for our machines, and clear timers the server
        // no longer has.
        if (s.serverTimers) {
            for (mac in s.machines) {
                if (!mac.isMine) continue
                val end = mac.endMs
                // The server has no end time for this machine, so any local timer is dropped.
                if (end == null) { clearTimer(mac.n); continue }
                val existing = timers[mac.n]
                // Tolerate sub-2s drift.
                if (existing != null && abs(existing.end - end) < 2000) continue
                // Example: local end 10_000 and server end 11_500 differ by 1_500, so the timer is
                // kept; at 2_000 or more it is replaced. With no start time from the server, now
                // is used.
                setTimer(mac, mac.sinceMs ?: now(), end)
            }
        }
        // C: keep the live-notification working set in sync.
        Notifier.syncLive(app, timers)
        // C2: bring back live notifications that should be showing.
        restoreLive()
        // D: keep reminders in step with the timers.
        syncReminders()
        // E: schedule the "done" ping for other people's machines.
        syncOthersDone()
    }

    /** Schedules a "done" notification for each busy machine marked unknown whose end time
     *  is known and more than a second away. Skipped in the demo and when notifications are
     *  off; replaces all earlier "others" entries. */
    private fun syncOthersDone() {
        val s = state ?: return
        val now = now()
        val entries = if (!notificationsOn || s.isDemo) {
            emptyList()
        } else {
            s.machines.mapNotNull { mac ->
                val end = mac.endMs
                // An end one second away or less is skipped, as the ping would fire at once.
                if (mac.status != MachineStatus.Busy || !mac.unknown || end == null || end - now <= 1000) return@mapNotNull null
                Scheduled("others.${mac.n}", end, "others",
                    Texts.othersDoneTitle(mac), Texts.othersDoneBody(mac), mac.n)
            }
        }
        // An empty list clears every earlier "others" entry.
        Scheduler.replaceKind(app, "others", entries)
    }


    /** Machines with a live notification: those the notifier reports, plus any shown
     *  directly in the last five seconds. */
    private fun activeLive(): Set<Int> {
        // A post made in the last five seconds counts as active even if the notifier does not
        // report it yet. Older entries are pruned here.
        val cutoff = now() - 5000
        liveShownAt.entries.removeAll { it.value < cutoff }
        return Notifier.liveMachines(app) + liveShownAt.keys
    }

    /** Posts the countdown for timers that should show one but don't. Only when the user
     *  turned live countdowns on; finished timers are skipped. */
    private fun restoreLive() {
        if (liveOn && Notifier.canNotify(app)) {
            val active = activeLive()
            for (timer in timers.values.toList()) {
                if (timer.liveShown) continue
                if (timer.end <= now()) continue
                if (active.contains(timer.machine)) continue
                startLive(timer, allowFinished = false)
            }
        }
        // Refreshed even when live countdowns are off, so the set drops machines whose
        // notifications are gone.
        liveMachines = activeLive()
    }

    /** Post the countdown — or, if `allowFinished`, the done variant — and record the
     *  attempt. Returns whether the post was delivered. */
    private fun startLive(timer: LaundryTimer, allowFinished: Boolean): Boolean {
        // A timer ending one second from now or sooner counts as finished. Example: end 800 ms
        // away gives the done variant.
        val finished = timer.end - now() <= 1000
        if (finished && !allowFinished) return false
        val shown = if (finished) Notifier.showDone(app, timer, Notifier.DoneMode.Quiet)
                    else Notifier.showLive(app, timer)
        if (shown) {
            liveShownAt[timer.machine] = now()
            // Persist liveShown, but only while it is still the same timer.
            timers[timer.machine]?.let { current ->
                if (current.end == timer.end && !current.liveShown) {
                    // The map is replaced rather than changed in place, then saved.
                    timers = timers + (timer.machine to current.copy(liveShown = true))
                    prefs.timers = timers
                }
            }
        }
        liveMachines = activeLive()
        return shown
    }

    /** Shows the live countdown for a machine's timer on request. Asks for notification
     *  permission first and raises an alert if it is refused; turns live countdowns on. */
    suspend fun showLive(machine: Machine) {
        val timer = timers[machine.n] ?: return
        // Returns before liveOn is touched, so a refusal leaves the preference as it was.
        if (!ensureNotificationPermission()) { permissionAlert = PermissionAlert.Notifications; return }
        if (!liveOn) { liveOn = true; prefs.liveOn = true }
        // allowFinished lets an ended timer still show its done notification.
        if (startLive(timer, allowFinished = true)) {
            show("It's in your notifications and on your lock screen.")
        } else {
            show("Couldn't show the countdown. Try again in a moment.", true)
        }
    }

    // ─── Actions ─────────────────────────────────────────────────────────────────

    /**
     * Claim a machine. On success, records the chosen duration (as "last time" for
     * next start) and, in server-timer mode, the server owns the end time. Otherwise
     * starts a local end time. Outcomes are returned for conflict cases so the
     * caller can show them.
     */
    suspend fun start(machine: Machine, minutes: Int?, takeover: Boolean = false): StartOutcome {
        // null minutes = start without a local timer.
        val s = state
        // With no state, this behaves as local-timer mode.
        val serverTimers = s?.serverTimers == true
        // A null minutes is sent as 0.
        val body: Map<String, Any?> = mapOf(
            "machine" to machine.n,
            "takeover" to takeover,
            "minutes" to (minutes ?: 0),
        )
        val errors = setOf("occupied", "reservation", "disputed")
        val result = perform("/api/checkin", body, errors)
            ?: return StartOutcome.Failed
        if (result.error == "occupied") {
            return StartOutcome.Occupied(result.who ?: "someone", result.since ?: "")
        }
        if (result.error == "reservation") {
            // The booker's name is passed only when the server asks the booker.
            return StartOutcome.Reservation(
                result.message ?: "The laundry room is reservation only right now.",
                result.canAsk == true,
                if (result.ask == "booker") result.who else null,
            )
        }
        if (result.error == "disputed") {
            show(result.message ?: "An admin will decide. You'll get a notification.")
            return StartOutcome.Failed
        }
        if (!result.ok) return StartOutcome.Failed
        if (minutes != null) {
            prefs.setDuration(machine.kind.raw, minutes)
            // In server-timer mode the end time arrives through reconcile step B.
            if (!serverTimers) {
                val start = now()
                // The Long factor keeps the multiplication out of Int range. Example: 30 minutes
                // gives 1_800_000 ms.
                setTimer(machine, start, start + minutes * 60_000L)
            }
        }
        return StartOutcome.Started
    }

    /**
     * Sets a machine's timer on the server. A positive duration is remembered for the
     * next start.
     */
    suspend fun setServerTimer(machine: Machine, minutes: Int) {
        // Zero or negative minutes are still sent, but never remembered.
        if (minutes > 0) prefs.setDuration(machine.kind.raw, minutes)
        perform("/api/timer", mapOf("machine" to machine.n, "minutes" to minutes))
    }

    /** Sends a machine's instruction text to the server. */
    suspend fun setInstruction(machine: Machine, text: String) {
        perform("/api/instruction", mapOf("machine" to machine.n, "text" to text))
    }

    /**
     * Report that your laundry was moved out. Returns true on success.
     */
    suspend fun moved(machine: Machine): Boolean {
        val result = perform("/api/moved", mapOf("machine" to machine.n))
        return result?.ok == true
    }

    /**
     * Report a machine as empty. If the report is disputed, shows the server's message.
     */
    suspend fun markEmpty(machine: Machine) {
        val errors = setOf("disputed")
        // A null result ends here with no message.
        val result = perform("/api/empty", mapOf("machine" to machine.n), errors) ?: return
        if (result.error == "disputed") {
            show(result.message ?: "An admin will decide. You'll get a notification.")
            return
        }
    }

    /** Tells the server the laundry was picked up. */
    suspend fun pickedUp(machine: Machine) {
        perform("/api/done", mapOf("machine" to machine.n))
    }

    /**
     * Returns true only when the server confirms the report. The machine field is sent only when
     * given.
     */
    suspend fun report(uid: String, kind: String, machine: Int?, why: String, reason: ReportReason = ReportReason.Other): Boolean {
        val body = mutableMapOf<String, Any>("uid" to uid, "kind" to kind, "why" to why, "reason" to reason.key)
        if (machine != null) body["machine"] = machine
        val result = perform("/api/report", body)
        return result?.reported == true
    }

    /** Blocks or unblocks another user. */
    suspend fun block(uid: String, on: Boolean) {
        perform("/api/block", mapOf("uid" to uid, "on" to on))
    }


    // ── Admin ──
    var moderation by mutableStateOf<ModerationOverview?>(null)
        private set
    var moderationError by mutableStateOf<String?>(null)
        private set
    var usage by mutableStateOf<UsageReport?>(null)
        private set
    var usageError by mutableStateOf<String?>(null)
        private set
    var usageMissing by mutableStateOf(false)
        private set
    /** How many days the usage report covers; loadUsage uses it when no count is given. */
    var usageDays by mutableStateOf(30)
        private set

    suspend fun nudge(machine: Machine) {
        perform("/api/nudge", mapOf("machine" to machine.n))
    }

    suspend fun answer(ask: Ask, action: Ask.Action, why: String? = null) {
        val body = mutableMapOf<String, Any>("id" to ask.id, "action" to action.key)
        if (why != null) body["why"] = why
        perform("/api/ask", body)
        if (isAdmin && adminOverview != null) loadAdmin()
        if (isAdmin && moderation != null) loadModeration()
        // Only views that are already loaded are reloaded; cleaning is reloaded only for ask ids
        // with the "c:" or "cn:" prefix.
        if (cleaning != null && (ask.id.startsWith("c:") || ask.id.startsWith("cn:"))) loadCleaning()
        if (messageBoard != null &&
            ask.kind in setOf("reveal", "report", "appeal", "approve", "moderated")
        ) loadBoard()
    }

    // ── Moderation ──

    /**
     * Pull the moderation overview. Admin only; quietly does nothing for anyone else
     * or when there is no API client.
     */
    suspend fun loadModeration() {
        val a = api ?: return
        if (!isAdmin) return
        try {
            val j = io { a.getJson("/api/admin/moderation") }
            moderation = j?.let { ModerationOverview.from(it) }
            // A null body is treated as the endpoint being absent, so the overview is cleared and
            // this message is shown.
            moderationError = if (moderation == null) "The server doesn't have this yet." else null
        } catch (e: ApiException) {
            // An Unauthorized response ends the session instead of showing an error.
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else moderationError = e.message
        }
    }

    /** Run any moderation action through the one endpoint, then reload the moderation
     *  overview and, if it is loaded, the message board. */
    suspend fun moderationAct(body: Map<String, Any>) {
        perform("/api/admin/moderation", body)
        loadModeration()
        if (messageBoard != null) loadBoard()
    }

    // ── Booking ──
    suspend fun requestWalkin(machine: Machine) {
        perform("/api/walkin", mapOf("machine" to machine.n))
    }
    suspend fun book(hour: Int, machine: Int) {
        // Booking silently does nothing without state; the day always comes from the board
        // currently shown.
        val s = state ?: return
        perform("/api/book", mapOf("day" to s.board.day, "hour" to hour, "machine" to machine))
    }
    suspend fun cancelBooking(id: Int) {
        perform("/api/cancel", mapOf("id" to id))
    }

    // ── Profile / inbox ──
    suspend fun rename(name: String) {
        perform("/api/name", mapOf("name" to name), successFallback = "Name saved.")
    }
    suspend fun dismiss(item: InboxItem) {
        val a = api ?: return
        // The item is removed locally before the server call, so it disappears at once even if the
        // call fails.
        state = state?.let { s -> s.copy(inbox = s.inbox.filterNot { it.id == item.id }) }
        // A failed call is ignored; the refresh below brings back whatever the server still has.
        try { io { a.action("/api/seen", mapOf("ids" to listOf(item.id))) } } catch (e: ApiException) {}
        refresh()
    }

    // ── Duration ──
    fun defaultMinutes(kind: MachineKind): Int {
        // The server's timer default wins; otherwise a stored duration for this kind,
        // falling back to a built-in one per kind.
        state?.settings?.let { return it.timerDefault.coerceIn(1, maxTimerMinutes) }
        val base = when (kind) {
            MachineKind.Washer -> 45
            MachineKind.Dryer -> 60
            MachineKind.Cabinet -> 90
        }
        // With no stored duration, a Dryer gets 60 minutes; a stored or built-in value is always
        // clamped to 1..maxTimerMinutes.
        return (prefs.duration(kind.raw) ?: base).coerceIn(1, maxTimerMinutes)
    }

    // ── Admin ──
    suspend fun claimAdmin(code: String): Boolean {
        // A null result from perform counts as a failed claim.
        val r = perform("/api/admin/claim", mapOf("code" to code)) ?: return false
        return r.ok
    }

    /** Whether this admin uses the app as a resident: each request says so (`X-Act-As`). */
    var actAs by mutableStateOf(false)
        private set

    /** The role this admin previews the app as (`X-Preview-As`), or null. */
    var previewAs by mutableStateOf<String?>(null)
        private set

    /**
     * View the app as [key]: "resident" acts as one, "developer" is the admin's own view, any
     * other role a read-only preview. The requests from now on say so, and the state reloads.
     */
    suspend fun switchRole(key: String) {
        actAs = key == "resident"
        previewAs = key.takeUnless { it == "resident" || it == "developer" }
        ApiClient.actAs = actAs
        ApiClient.previewAs = previewAs
        refresh()
    }

    fun changeShowAdminTab(on: Boolean) {
        showAdminTab = on
        prefs.showAdminTab = on
        // Hiding the tab while it is selected moves to You, so the selection never points at a
        // hidden tab.
        if (!on && tab == AppTab.Admin) tab = AppTab.You
    }

    // -- usage / admin -----------------------------------------------------

    /** Loads the usage report for the last [days] days (admins only). */
    suspend fun loadUsage(days: Int = usageDays) {
        val api = this.api ?: return
        if (!isAdmin) return
        usageDays = days
        try {
            val report = io { api.usage(days) }
            usageMissing = report == null
            // A null report keeps the previous usage and only sets usageMissing.
            if (report != null) usage = report
            usageError = null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else usageError = e.message ?: "Couldn't load the usage."
        }
    }

    suspend fun loadAdmin() {
        val api = this.api ?: return
        if (!isAdmin) return
        try {
            adminOverview = io { api.adminOverview() }
            adminError = null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else adminError = e.message ?: "Couldn't load the admin page."
        }
    }

    suspend fun adminAct(path: String, body: Map<String, Any?>): Boolean {
        val result = perform(path, body, quiet = emptySet(), successFallback = null)
        // Reloads even when perform returned null, such as when busy or with no api.
        loadAdmin()
        return result?.ok == true
    }

    /** One action of the screens that have no store method of their own: [form] posted to [path], like the store's actions. */
    suspend fun act(path: String, form: Map<String, Any?>): ActionResult? = perform(path, form)

    private suspend fun perform(
        path: String,
        body: Map<String, Any?> = emptyMap(),
        quiet: Set<String> = emptySet(),
        successFallback: String? = null,
        reload: suspend () -> Unit = {},
    ): ActionResult? {
        val api = this.api ?: return null
        if (isBusy) return null
        // A second action while one is running returns null without calling the API. The finally
        // block clears the flag on every exit, including the early return after a failed reauth.
        isBusy = true
        return try {
            var result = io { api.action(path, body) }
            // A "reauth" error retries once after reauthenticating. If reauthentication fails,
            // this returns null with no message and no refresh.
            if (result.error == "reauth") {
                if (!reauthenticate(api)) return null
                result = io { api.action(path, body) }
            }
            val error = result.error
            if (error != null) {
                if (error !in quiet) {
                    show(result.message ?: "That didn't work. Try again.", true)
                }
            } else {
                (result.message ?: successFallback)?.let { show(it) }
                result.warning?.let { showLater(it) }
            }
            // Runs after a returned error too. It is skipped only when an ApiException is thrown.
            refresh()
            reload()
            result
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "That didn't work. Try again.", true)
            null
        } finally {
            isBusy = false
        }
    }

    // -- app updates ------------------------------------------------------

    /** Background check: at most every six hours, unless a download is waiting. */
    private suspend fun checkForUpdateIfDue() {
        // 6 h = 21,600,000 ms.
        val due = now() - prefs.lastUpdateCheck >= 6 * 60 * 60 * 1000
        if (due || Updater.hasDownload(app)) checkForUpdate(manual = false)
    }

    /**
     * Looks for a newer version. Unlike [perform], this does not refresh the
     * whole store.
     */
    suspend fun checkForUpdate(manual: Boolean) {
        val api = openApi ?: return
        // Captured before it becomes Checking, so a failed manual check can put back an offered
        // update.
        val state = update
        when (state) {
            is UpdateState.Checking, is UpdateState.Downloading,
            is UpdateState.Installing -> return  // already working
            else -> Unit
        }
        if (manual) update = UpdateState.Checking

        val release = try {
            io { api.appRelease() }
        } catch (e: ApiException) {
            if (manual) {
                // Keep an update that is already on offer.
                val keep = state is UpdateState.Ready || state is UpdateState.Available
                update = if (keep) state else UpdateState.Failed(e.message ?: "Couldn't check for updates.", null)
                show(e.message ?: "Couldn't check for updates.", true)
            }
            return
        }
        // Set only after a successful request, so a failed background check is due again next
        // time.
        prefs.lastUpdateCheck = now()

        if (release == null) {
            update = UpdateState.Unavailable
            if (manual) show("This laundry room doesn't offer app updates yet.", true)
            return
        }
        // 47 is this build's version code.
        if (release.versionCode <= 47) {
            Updater.cleanUp(app)
            update = UpdateState.UpToDate
            if (manual) show("You have the latest version.")
            return
        }
        // Already downloaded, so this skips the download and leaves the banner's dismissed flag as
        // it was.
        if (Updater.readyFile(app, release) != null) {
            update = UpdateState.Ready(release)
            return
        }
        update = UpdateState.Available(release)
        updateBannerDismissed = false
        if (autoUpdateOn && !Updater.isMetered(app)) downloadUpdate()
    }


    /** Turns the bookings into scheduled reminders, alarms and calendar
     *  entries. Does nothing when the plans are unchanged since the last run,
     *  unless `force` is set. */
    private suspend fun syncReminders(force: Boolean = false) {
        val s = state ?: return
        val clock = clock ?: return
        val plans = s.bookings.mapNotNull { b ->
            val start = clock.millis(b.dayKey, b.from) ?: return@mapNotNull null
            // The plan's end is always one hour after its start (60 * 60 * 1000 = 3,600,000 ms),
            // whatever `until` says.
            BookingPlan(b.id, b.machineName, start, start + 60 * 60 * 1000L, b.from, b.until, b.releaseAt, b.used)
        }
        // Bookings whose start cannot be resolved by the clock are already dropped here, so they
        // never change this comparison.
        if (!force && plans == lastPlans) return
        lastPlans = plans

        // Demo data has no real alarms behind it.
        if (s.isDemo) {
            // Empty lists clear any reminders or alarms still scheduled from an earlier run.
            Scheduler.replaceKind(app, "booking", emptyList())
            Scheduler.replaceKind(app, "bookingAlarm", emptyList())
            return
        }

        val now = now()
        val lead = s.rules.remind

        // Heads-up notification (opt-in, like other reminders).
        val heads = if (!notificationsOn) emptyList() else plans.mapNotNull { p ->
            if (p.used) return@mapNotNull null
            // The lead is in minutes. For a 10:00 start and a 15-minute lead, this fires at 9:45.
            // It is only scheduled if that is more than 1 s away.
            val at = p.start - lead * 60_000L
            p.takeIf { at - now > 1000 }?.let {
                Scheduled("booking.${p.id}", at, "booking",
                    "${p.machineName} at ${p.from}",
                    "Your laundry slot starts in $lead minutes. Start by ${p.releaseAt}, or the slot is released.",
                    p.id)
            }
        }
        Scheduler.replaceKind(app, "booking", heads)

        // Start-of-booking alarm (its own opt-in and its own lead time).
        val alarmLead = bookingAlarmLead
        val alarms = if (!bookingAlarmOn) emptyList() else plans.mapNotNull { p ->
            if (p.used) return@mapNotNull null
            val at = p.start - alarmLead * 60_000L
            // Alarms need more than 5 s of margin, not 1 s. With a lead of 0, they fire at the
            // slot start.
            p.takeIf { at - now > 5_000 }?.let {
                Scheduled("bookingAlarm.${p.id}", at, "bookingAlarm",
                    "${p.machineName} at ${p.from}",
                    if (alarmLead == 0) "Your laundry slot starts now. Start by ${p.releaseAt}, or the slot is released."
                    else "Your laundry slot starts in $alarmLead minutes.",
                    p.id)
            }
        }
        Scheduler.replaceKind(app, "bookingAlarm", alarms)

        if (!calendarSyncOn) return
        val synced = io { CalendarSync.sync(app, plans, s.title) }
        if (!synced) show("There's no calendar on this phone to add bookings to. Add an account in your calendar app first.", true)
    }

    // --- Settings --------------------------------------------------------

    /** Make sure the OS notification switch is on before turning notifications
     *  on -- ask for it once if not. Returns whether the app may notify now. */
    private suspend fun ensureNotificationPermission(): Boolean {
        if (Notifier.canNotify(app)) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The prompt's result is ignored, and the check below decides. Below Android 13 there
            // is no runtime prompt, so the check just repeats the first one.
            permissionRequester?.invoke(listOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        return Notifier.canNotify(app)
    }

    suspend fun changeNotifications(on: Boolean) {
        // When permission is refused, the setting is left unchanged and only the alert is shown.
        if (on && !ensureNotificationPermission()) {
            permissionAlert = PermissionAlert.Notifications
            return
        }
        notificationsOn = on; prefs.notificationsOn = on
        if (on && !demoSession) InboxWorker.schedule(app) else InboxWorker.cancel(app)
        if (on) registerPushIfDue(force = true) else unregisterPush()
        syncReminders(force = true)
        syncOthersDone()
    }

    suspend fun changeDoneAlarm(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            permissionAlert = PermissionAlert.Notifications
            return
        }
        doneAlarmOn = on; prefs.doneAlarmOn = on
        rearmTimers()
    }

    suspend fun changeBookingAlarm(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            permissionAlert = PermissionAlert.Notifications
            return
        }
        bookingAlarmOn = on; prefs.bookingAlarmOn = on
        syncReminders(force = true)
    }

    suspend fun changeBookingAlarmLead(minutes: Int) {
        bookingAlarmLead = minutes; prefs.bookingAlarmLead = minutes
        syncReminders(force = true)
    }

    suspend fun changeLive(on: Boolean) {
        if (on && !ensureNotificationPermission()) {
            permissionAlert = PermissionAlert.Notifications
            return
        }
        liveOn = on; prefs.liveOn = on
        if (on) {
            // Loops over a copy, so changes to `timers` during `startLive` don't disturb the loop.
            for (t in timers.values.toList()) startLive(t, allowFinished = true)
        } else {
            Notifier.cancelAllLive(app)
            // Forgets when each live notification was shown, so turning it back on starts fresh.
            liveShownAt.clear()
        }
        liveMachines = activeLive()
    }

    suspend fun changeCalendarSync(on: Boolean) {
        if (!on) {
            // Switching off removes the upcoming entries this app added.
            io { CalendarSync.removeUpcoming(app) }
        } else if (!CalendarSync.hasAccess(app)) {
            permissionRequester?.invoke(CalendarSync.PERMISSIONS)
            if (!CalendarSync.hasAccess(app)) {
                permissionAlert = PermissionAlert.Calendar
                return
            }
        }
        calendarSyncOn = on; prefs.calendarSyncOn = on
        syncReminders(force = true)
    }

    // ── deep links ──

    fun openLink(path: String?) {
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
                tab = AppTab.Floor
                floorPage = null
                pendingAnnouncement = dest.id
            }
            MachineLinks.Route.Floor -> { tab = AppTab.Floor; floorPage = null }
            is MachineLinks.Route.Posts -> {
                tab = AppTab.Floor
                floorPage = if (isObserver) null else FloorPage.Posts
                pendingPost = dest.id
            }
            MachineLinks.Route.Cleaning -> {
                tab = AppTab.Floor
                floorPage = if (isObserver) null else FloorPage.Cleaning
            }
            is MachineLinks.Route.Hacks -> {
                // The hacks deep link always lands on the page, even for an observer.
                tab = AppTab.Floor
                floorPage = FloorPage.Hacks(HackFilter.of(dest.filter))
            }
            is MachineLinks.Route.Events -> {
                tab = AppTab.Floor
                floorPage = if (isObserver) null else FloorPage.Events
                pendingEvent = dest.id
            }
            MachineLinks.Route.Members -> {
                tab = AppTab.Floor
                floorPage = if (isObserver) null else FloorPage.Members
            }
            is MachineLinks.Route.Safety -> openSafety(dest.broadcast)
            MachineLinks.Route.Updates -> openUpdates()
            MachineLinks.Route.Facilities -> { tab = AppTab.Facilities; facilityPage = null }
            is MachineLinks.Route.Facility -> openFacility(dest.id)
            null -> {}
        }
    }

    // ── updates ──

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
                    // Progress callbacks arrive off the main thread; hop back before touching state.
                    scope.launch {
                        // A progress callback can land after the download has finished or failed,
                        // so it only writes while still Downloading and never pulls a Ready or
                        // Failed state back.
                        if (update is UpdateState.Downloading) update = UpdateState.Downloading(release, frac)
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
        val release = (update as? UpdateState.Ready)?.release ?: return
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

    fun updateInstallEnded(message: String?) {
        // This only applies while Installing; it returns to Ready so the install can be tried
        // again.
        val release = (update as? UpdateState.Installing)?.release ?: return
        update = UpdateState.Ready(release)
        if (message != null) show(message, warning = true)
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

    // ── timers ──

    private fun timerKey(machine: Int): String = "timer.$machine"

    private fun setTimer(machine: Machine, since: Long, end: Long) {
        // Clearing first cancels any old alarm and live notification for this machine, so
        // replacing a timer never leaves a stale one.
        clearTimer(machine.n)
        // Demo sessions never get an alarm, whatever the done-alarm setting.
        val timer = LaundryTimer(machine.n, machine.name, machine.kind.raw, since, end, alarm = doneAlarmOn && !demoSession)
        timers = timers + (machine.n to timer)
        prefs.timers = timers
        // Alarms due within a second aren't worth scheduling.
        if (end - now() > 1_000) Scheduler.set(app, Scheduled(timerKey(machine.n), end, Scheduler.KIND_TIMER, "${machine.name} is done", "", machine.n))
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
        timers = timers.mapValues { (_, timer) -> timer.copy(alarm = doneAlarmOn && !demoSession) }
        prefs.timers = timers
        timers.values.forEach { timer ->
            if (timer.end - now > 1_000) Scheduler.set(app, Scheduled(timerKey(timer.machine), timer.end, Scheduler.KIND_TIMER, "${timer.name} is done", "", timer.machine))
        }
    }

    // ── toasts ──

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

    // ── housing office ──

    /** Any JSON object from [path] (with [query]); null when the server has none there (a 404) or the load failed, which is shown. */
    suspend fun fetchJson(path: String, query: String? = null): Map<String, Any?>? {
        val api = this.api ?: return null
        return try {
            io { api.getJson(path, query) }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "Couldn't load this. Try again.", true)
            null
        }
    }

    /** The resident's invoices; null when the page isn't there for them or the load failed (shown). */
    suspend fun invoices(): InvoiceList? = loadOrShow { it.invoices() }

    /** The invoices staff manage; null when the page isn't there for them or the load failed (shown). */
    suspend fun housingInvoices(): HousingInvoiceList? = loadOrShow { it.housingInvoices() }

    private suspend fun <T> loadOrShow(load: (ApiClient) -> T?): T? {
        val api = this.api ?: return null
        return try {
            io { load(api) }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave()
            else show(e.message ?: "Couldn't load this. Try again.", true)
            null
        }
    }

    /** Tells the server the housing notice [id] was read ([read]) or not; quietly, as reading is no action of its own. */
    suspend fun housingRead(id: Int, read: Boolean) {
        val api = this.api ?: return
        try {
            io { api.action("/api/housing/notice/read", mapOf("id" to id, "read" to read)) }
        } catch (_: ApiException) {
        }
    }

    /** Downloads an invoice's original at [path] into the share folder as [name]; null when it failed, which is shown. */
    suspend fun invoiceFile(path: String, name: String): File? {
        val api = this.api ?: return null
        val dest = File(File(app.cacheDir, "share").apply { mkdirs() }, name.replace('/', '_'))
        return try {
            io { api.fetchFile(path, dest) }
            dest
        } catch (e: ApiException) {
            show(e.message ?: "The original couldn't be opened. Try again.", true)
            null
        }
    }
}

package com.welrovio.laundryroom.store

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.AppTheme
import com.welrovio.laundryroom.data.Appearance
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.Tips
import com.welrovio.laundryroom.services.Arts
import com.welrovio.laundryroom.services.Push
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppStore(private val app: Context, private val prefs: Prefs, private val scope: CoroutineScope) {

    /** Passkey ceremonies; null until one is set. */
    var passkeyClient: PasskeyClient? = null

    /** Asks for runtime permissions; returns true when they were granted. */
    var permissionRequester: (suspend (List<String>) -> Boolean)? = null

    /** The session token; null when signed out. */
    private var token: String? = null

    val isAdmin: Boolean
        get() = state?.admin?.isAdmin == true

    /** The design currently in effect, if any. */
    var appearance by mutableStateOf<Appearance?>(null)
        private set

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
    suspend fun chooseLanguage(choice: String?) {
        I18n.setChoice(app, choice)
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
}

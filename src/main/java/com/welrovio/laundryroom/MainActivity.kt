/*
 * Hosts the app's one Compose screen. On creation it bootstraps the shared AppStore, passes the
 * path of VIEW intents to store.openLink, and composes two bridges and then the root UI. The
 * bridges use DisposableEffect to give the store a permission requester and a passkey client that
 * are tied to this composition. RootScreen switches on store.phase and draws toasts, the re-auth
 * password dialog and the permission dialog on top. MainTabs builds the tab list each composition
 * and shows it in a bottom bar or a rail. It lays the open tab out as two panes, top and bottom,
 * or one capped column, chosen from the hinge. Navigation state lives in the store, except the
 * admin-view toggle on You.
 */
package com.welrovio.laundryroom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.LocalLaundryService
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.PermissionAlert
import com.welrovio.laundryroom.store.Phase
import com.welrovio.laundryroom.store.Prefs
import com.welrovio.laundryroom.ui.AdminScreen
import com.welrovio.laundryroom.ui.AppBackground
import com.welrovio.laundryroom.ui.PaneArrangement
import com.welrovio.laundryroom.ui.ConfirmDialog
import com.welrovio.laundryroom.ui.FacilitiesScreen
import com.welrovio.laundryroom.ui.FacilityDetail
import com.welrovio.laundryroom.ui.FloorDetail
import com.welrovio.laundryroom.ui.FloorScreen
import com.welrovio.laundryroom.ui.JoinScreen
import com.welrovio.laundryroom.ui.Laundry
import com.welrovio.laundryroom.ui.LaundryTheme
import com.welrovio.laundryroom.ui.PasswordDialog
import com.welrovio.laundryroom.ui.RoomDialog
import com.welrovio.laundryroom.ui.SeasonalOverlay
import com.welrovio.laundryroom.ui.SetupSheet
import com.welrovio.laundryroom.ui.SurroundingScreen
import com.welrovio.laundryroom.ui.SurroundingSheet
import com.welrovio.laundryroom.ui.TopBottom
import com.welrovio.laundryroom.ui.TwoPane
import com.welrovio.laundryroom.ui.WhatsNewDialog
import com.welrovio.laundryroom.ui.YouScreen
import com.welrovio.laundryroom.ui.arrangementFor
import com.welrovio.laundryroom.ui.rememberHinge
import com.welrovio.laundryroom.ui.useRail
import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val store = AppStore.get(this)
    store.bootstrap()
    // Only a fresh start reads the launch intent; after recreation such as a rotation,
    // savedInstanceState is non-null, so the same link is not opened a second time.
    if (savedInstanceState == null) openLink(intent)
    setContent {
      LaundryTheme {
        PermissionBridge(store)
        PasskeyBridge(store)
        RootScreen(store)
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the activity's intent so later getIntent() calls see this newer one rather than the
    // launch intent.
    setIntent(intent)
    openLink(intent)
  }

  private fun openLink(intent: Intent?) {
    // Only VIEW intents count as links, and only the URI path goes to the store, which may be null
    // when the intent has no data.
    if (intent?.action == Intent.ACTION_VIEW) {
      AppStore.get(this).openLink(intent?.data?.path)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Silence timer alarms once the window has focus again.
    if (hasFocus) Notifier.silenceAlarms(this, Prefs.get(this).timers)
  }
}

/**
 * Shows the Android system permission sheet. `store` holds no Activity
 * reference: the activity-result launcher and its live continuation are
 * registered here and handed out as a plain suspend lambda.
 */
@Composable
private fun PermissionBridge(store: AppStore) {
    // One slot for the request that is waiting on the sheet.
    val pending = remember { arrayOfNulls<CompletableDeferred<Boolean>?>(1) }
    // The sheet reports true only if at least one permission was asked and every one was granted:
    // {notifications=true, calendar=false} gives false, and an empty map from a dismissed sheet
    // also gives false.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        pending[0]?.complete(results.isNotEmpty() && results.values.all { it })
        // Emptying the slot after completing means a later, unrelated result cannot complete a
        // request that has already been answered.
        pending[0] = null
    }
    // Keyed on the launcher, so a new launcher gets a fresh requester. The returned result's
    // dispose runs when this leaves composition or the key changes.
    DisposableEffect(launcher) {
        store.permissionRequester = PermissionRequestHandler(pending, launcher)
        PermissionRequesterDisposer(store)
    }
}

/** Hands the store a passkey client bound to this screen's context. */
@Composable
private fun PasskeyBridge(store: AppStore) {
    val context = LocalContext.current
    // Keyed on the context, so a changed context builds a new CredentialManager and client rather
    // than reusing one tied to the old context.
    DisposableEffect(context) {
        val manager = CredentialManager.create(context)
        store.passkeyClient = CredentialManagerPasskeyClient(manager, context)
        PasskeyClientDisposer(store)
    }
}

/** Turns a credential-manager failure into a message for the user. */
internal fun passkeyProblem(e: Exception): String {
    // Matches on the exception's simple class name plus its message, with a null message treated
    // as empty, so a hint in either one selects the text.
    val text = "${e.javaClass.simpleName} ${e.message ?: ""}"
    return when {
        // Branches are tested in order: text that matches both this case and the next one gets
        // this first message.
        text.contains("validat", ignoreCase = true) || text.contains("SecurityError", ignoreCase = true) ->
            "Passkeys aren't set up for this laundry room yet. Use your password for now."
        text.contains("NoCreateOption", ignoreCase = true) || text.contains("ProviderConfiguration", ignoreCase = true) ->
            "This phone has no passkey manager turned on. Set one up in Settings under Passwords, or use a password."
        else -> "The passkey didn't work. Try again, or use your password."
    }
}

@Composable
private fun RootScreen(store: AppStore) {
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // Exactly one of the three phases fills the screen. Launching shows only a centered
        // spinner over the background.
        when (store.phase) {
            Phase.Launching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            Phase.NeedsJoin -> JoinScreen(store)
            Phase.Ready -> MainTabs(store)
        }
        // Drawn after the main content, so the seasonal overlay sits above the tabs, and only once
        // the app is Ready.
        if (store.phase == Phase.Ready) SeasonalOverlay(store.state?.theme)
        // A null toast renders only a 1dp spacer, which lets the previous message slide up and fade
        // out instead of vanishing.
        AnimatedContent(
            targetState = store.toast,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp),
            transitionSpec = {
                (slideInVertically { -it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
            },
            label = "toast",
            content = MainActivityComposables.toastContent,
        )
    }
    // While the store holds a re-auth prompt, the password dialog stays up and completes that
    // prompt with what the dialog returns.
    store.reauthPrompt?.let { prompt -> PasswordDialog { prompt.complete(it) } }
    store.permissionAlert?.let { alert ->
        val context = LocalContext.current
        ConfirmDialog(
            alert.title,
            alert.message,
            "Open Settings",
            {
                // The alert is cleared before Settings opens, so the dialog closes even if no
                // settings screen can be started.
                store.permissionAlert = null
                openSettings(context, alert)
            },
            { store.permissionAlert = null },
            "Not now",
        )
    }
}

/** Open the system settings page for the permission a denial is about. */
private fun openSettings(context: Context, alert: PermissionAlert) {
    // Notifications go to the app's notification settings page; Calendar has no such page, so it
    // opens the app's general details screen, where permissions are listed.
    val intent = when (alert) {
        PermissionAlert.Notifications -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        PermissionAlert.Calendar ->
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
    }
    // NEW_TASK is added because the context may not be an Activity. Any failure to start the
    // screen is swallowed, so the tap then just closes the dialog.
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
    }
}

@Composable
private fun MainTabs(store: AppStore) {
    val colors = Laundry.colors
    // Whether the admin view is open on the You tab.
    var adminOpen by rememberSaveable { mutableStateOf(false) }
    // The Admin tab needs both admin rights and the store's showAdminTab flag.
    val adminShown = store.isAdmin && store.showAdminTab
    val tab = store.tab
    // isAdmin is checked again, so a saved adminOpen=true left over from an earlier admin session
    // does nothing once the user is no longer an admin.
    val adminOpenOnYou = tab == AppTab.You && adminOpen && store.isAdmin
    val surroundingOn = store.state?.surroundingOn == true

    // System Back first closes the admin view on You, then goes through
    // store.back() until the root of the Floor tab is reached.
    BackHandler(adminOpenOnYou) { adminOpen = false }
    // The two handlers are never enabled together. At the Floor root with no floor page open,
    // neither one is enabled, so Back goes on to the system's default handling.
    BackHandler(!adminOpenOnYou && (tab != AppTab.Floor || store.floorPage != null)) { store.back() }

    val items = buildList {
        add(NavItem(AppTab.Floor, store.state?.homeTitle ?: "Floor", { Icon(Icons.Filled.LocalLaundryService, null) }) {
            // Tapping Floor while it is already selected also clears floorPage, which pops back to
            // its root. Tab is the value read at composition.
            if (tab == AppTab.Floor) store.floorPage = null
            store.tab = AppTab.Floor
        })
        add(NavItem(AppTab.Facilities, "Facilities", { Icon(Icons.Filled.Apartment, null) }) {
            // Same re-tap rule for Facilities: a second tap closes the open facility page.
            if (tab == AppTab.Facilities) store.facilityPage = null
            store.tab = AppTab.Facilities
        })
        // The Surrounding tab only exists while surrounding is turned on.
        if (surroundingOn) {
            add(NavItem(AppTab.Surrounding, "Surrounding", { Icon(Icons.Filled.WbSunny, null) }) {
                store.tab = AppTab.Surrounding
            })
        }
        // Observers get no You tab.
        if (!store.isObserver) {
            add(NavItem(AppTab.You, "You", {
                // The badge counts the user's bookings and shows 0 while the state has not loaded.
                val count = store.state?.bookings?.size ?: 0
                BadgedBox(badge = { BadgeCountContent(count)(this) }, content = MainActivityComposables.personIcon)
            }) {
                // Re-tapping You closes the admin view and returns to the plain You screen.
                if (tab == AppTab.You) adminOpen = false
                store.tab = AppTab.You
            })
        }
        if (adminShown) {
            add(NavItem(AppTab.Admin, "Admin", { Icon(Icons.Filled.AdminPanelSettings, null) }) {
                store.tab = AppTab.Admin
            })
        }
    }
    // The same items list feeds either the bottom bar or the rail, never both: the bottom bar is
    // only drawn when rail is false.
    val rail = useRail()

    // The hinge decides whether content is split side by side, top and bottom,
    // or kept in a single column.
    val hinge = rememberHinge()
    val arrangement = arrangementFor(hinge)

    // A transparent container lets the AppBackground drawn in RootScreen show through behind every
    // tab.
    Scaffold(
        bottomBar = {
            if (!rail) {
                // Slightly translucent bar over the app background.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f)) {
                    items.forEach { item ->
                        NavigationBarItem(
                            selected = item.tab == tab,
                            onClick = item.onClick,
                            icon = item.icon,
                            label = { Text(item.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colors.ink,
                                selectedTextColor = colors.ink,
                            ),
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = colors.ink,
    ) { pad ->
        Row(
            Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad).imePadding(),
        ) {
            // The rail takes its natural width on the left, and the Box that follows fills the
            // rest of the row.
            if (rail) NavigationRail(
                modifier = Modifier.fillMaxHeight(),
                containerColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f),
            ) {
                items.forEach { item ->
                    NavigationRailItem(
                        selected = item.tab == tab,
                        onClick = item.onClick,
                        icon = item.icon,
                        label = { Text(item.label) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = colors.ink,
                            selectedTextColor = colors.ink,
                        ),
                    )
                }
            }
            // weight(1f) gives the content all the width the rail leaves; without a rail it is the
            // full row.
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                val single: @Composable () -> Unit = {
                    MainTabContent(store, tab, surroundingOn, adminOpenOnYou) { adminOpen = it }
                }
                // Tabs whose root is a list can be shown as list and detail side by side.
                val listTab = tab == AppTab.Floor || tab == AppTab.Facilities ||
                    (tab == AppTab.Surrounding && !surroundingOn) ||
                    (tab == AppTab.You && store.isObserver)

                // Side by side is used only for list tabs. Every other tab falls through to the
                // top-and-bottom or single-pane branches.
                if (arrangement == PaneArrangement.SideBySide && listTab) {
                    TwoPane(
                        hinge,
                        { PaneList(store, tab) },
                        { PaneDetail(store, tab) },
                    )
                } else if (arrangement == PaneArrangement.TopBottom &&
                    // An open Facilities page, the Admin tab and the admin view on
                    // You keep the single full-width pane.
                    !(tab == AppTab.Facilities && store.facilityPage != null) &&
                    tab != AppTab.Admin &&
                    !adminOpenOnYou
                ) {
                    // Top and bottom wraps the same single-tab content that the single pane would
                    // show.
                    TopBottom(store, hinge) { single() }
                } else {
                    // Single pane, capped at 720dp, or 960dp for the admin views.
                    val admin = tab == AppTab.Admin || adminOpenOnYou
                    Box(
                        modifier = Modifier
                            .widthIn(max = if (admin) 960.dp else 720.dp)
                            .fillMaxWidth(),
                    ) {
                        // Centred by the parent's TopCenter alignment, so on wide screens the
                        // capped column sits in the middle with empty space on both sides.
                        single()
                    }
                }
            }
        }
    }

    // The sheet's dismiss callback clears the flag, which is the only way shown here to close it.
    if (store.showSurrounding) SurroundingSheet(store) { store.showSurrounding = false }

    // Composed on every pass. Whether a room dialog appears is left to RoomDialog and the store.
    RoomDialog(store)

    // The what's-new dialog waits until the setup sheet is gone.
    if (store.showSetup) SetupSheet(store) else store.whatsNewToShow
        ?.let { entry -> WhatsNewDialog(entry, Texts.whatsNew(store.versionName, store.state?.whatsNew)) { store.whatsNewShown() } }
}

/** The open tab's screen; on You, the admin view while it is open. */
@Composable
private fun MainTabContent(
    store: AppStore,
    tab: AppTab,
    surroundingOn: Boolean,
    adminOpen: Boolean,
    onAdminOpen: (Boolean) -> Unit,
) {
    // Every AppTab value has a branch, so adding a tab means adding its screen here.
    when (tab) {
        AppTab.Floor -> FloorScreen(store)
        AppTab.Facilities -> FacilitiesScreen(store)
        // A Surrounding tab left over after Surrounding was turned off shows the floor.
        AppTab.Surrounding -> if (surroundingOn) SurroundingScreen(store) else FloorScreen(store)
        // YouScreen only gets a way to open the admin view. Closing it is handled in MainTabs, by
        // Back and by re-tapping You.
        AppTab.You -> if (adminOpen) AdminScreen(store) else YouScreen(store) { onAdminOpen(true) }
        AppTab.Admin -> AdminScreen(store)
    }
}

/** The list side of a side-by-side split: the tab's root page, whatever detail is open. */
@Composable
private fun PaneList(store: AppStore, tab: AppTab) {
    // Any tab other than Facilities uses the floor list, which covers Floor, a leftover
    // Surrounding tab and You for an observer.
    if (tab == AppTab.Facilities) FacilitiesScreen(store, owner = true) else FloorScreen(store, owner = true)
}

/** The detail side of a side-by-side split: the page opened from the list, if any. */
@Composable
private fun PaneDetail(store: AppStore, tab: AppTab) {
    // The Facilities detail is always composed. Other tabs show a floor detail only while
    // floorPage is set and leave the pane empty otherwise.
    if (tab == AppTab.Facilities) FacilityDetail(store, owner = true)
    else if (store.floorPage != null) FloorDetail(store, false)
}

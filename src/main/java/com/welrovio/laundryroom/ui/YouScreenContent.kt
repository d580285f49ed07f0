/*
 * Renders the "You" tab of the laundry app as a reusable composable function object that is
 * invoked with the current LaundryState. The caller supplies the mutable UI states for text
 * fields, dialog targets and confirmation flags, so they outlive each recomposition of the screen.
 * Each call first resyncs the name field, then builds one scrolling column: a hub of entry cards
 * when store.youPage is null, or else the single sub-page chosen by that value under a back row
 * that clears it. Navigation between hub and sub-pages therefore happens only by writing
 * store.youPage.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Booking
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.YouPage

private class YouScreenContent(
    private val nameState: MutableState<String>,
    private val nameFocusedState: MutableState<Boolean>,
    private val store: AppStore,
    private val toCancelState: MutableState<Booking?>,
    private val focus: FocusManager,
    private val currentPasswordState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
    private val colors: LaundryColors,
    private val toRemoveState: MutableState<PasskeyInfo?>,
    private val confirmLogOutState: MutableState<Boolean>,
    private val onOpenAdmin: () -> Unit,
    private val adminCodeState: MutableState<String>,
    private val uri: UriHandler,
    private val statusOpenState: MutableState<Boolean>
) : @Composable ((LaundryState) -> Unit) {
    @Composable
    override fun invoke(st: LaundryState) {
        // keep name field in sync when server state changes
        LaunchedEffect(st.me.name) {
            // The effect is keyed on st.me.name, so it reruns only when the server's name changes;
            // while the field has focus the user's unsaved typing is kept rather than overwritten.
            if (!nameFocusedState.value) nameState.value = st.me.name
        }
        // Remembered so the scroll position survives recomposition while the state updates.
        val scroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)
                .padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Read from the store on every recomposition; null means the hub, and any other value
            // selects one sub-page below.
            val page = store.youPage
            if (page == null) {
                // ---- hub ----
                ScreenTitle("You")
                val demo = st.demo
                if (demo != null) DemoBar(store, demo)



                // The capsule row is omitted entirely when there are no capsules, rather than
                // drawn empty.
                if (st.capsules.isNotEmpty()) {
                        val capsules = st.capsules

                    CapsuleRow(
                        capsules,
                        onSurrounding = { store.openSurrounding() },
                        onTap = { store.openSafety(it) })
                }

                // Observers get no MeHero card; for others, tapping it opens the status sheet
                // through the shared statusOpenState flag.
                if (!store.isObserver()) {

                    MeHero(store, st) { statusOpenState.value = true }
                }





                // Observers always see the safety entry, even with no safety data; the emergency
                // setup card needs safety data, a non-observer and a non-demo session.
                if (st.safety != null || store.isObserver()) SafetyEntry(store)
                if (st.safety != null && !store.isObserver() && !st.isDemo) EmergencySetupCard()
                if (!store.isObserver()) UpdatesEntry(store)
                FloorNoteCard(store)
                Section { homeContent(st, store) }
            } else {

                // Clearing youPage is the only way back to the hub shown above.
                BackRow("You") { store.youPage = null }
                ScreenTitle(youPageTitle(page))
                when (page) {
                    YouPage.Bookings ->
                        Section("Your bookings") { bookingsContent(store, st, toCancelState) }



                    // The subtitle depends on store.pushActive, so it says near-instant delivery
                    // only when push is active and otherwise warns that messages can arrive about
                    // every 15 minutes.
                    YouPage.Notifications -> {
                        Section(
                            "Reminders",
                            if (store.pushActive) "Messages from roommates, like a nudge to pick up your laundry, arrive within seconds. If this phone can't get them right away, Android checks again about every 15 minutes."
                            else "Messages from roommates, like a nudge to pick up your laundry, arrive when you open the app or when Android checks in the background, about every 15 minutes. So they can be late."
                        ) { remindersContent(store) }
                        if (st.notifyPrefs.isNotEmpty()) NotifyPrefsSection(store, st.notifyPrefs)
                    }

                    YouPage.Language -> LanguageSection(store)

                        YouPage.Appearance -> {
                            TimerStyleSection(store)
                            // In demo mode, or when appearance is null or has no themes, only the
                            // timer style section appears.
                            if (!st.isDemo) store.appearance?.takeIf { it.themes.isNotEmpty() }
                                ?.let {
                                    AppearanceSection(store, it)
                                }
                        }

                    // Cases are checked in order, so a demo account that has a password still gets
                    // the demo text.
                    YouPage.Account -> { Section(
                        "Account", when {
                            st.isDemo -> "This is the demo. Nothing here is connected to a real account."
                            st.me.hasPassword -> "Use the same name and password on the web page and your other devices."
                            else -> "Set a password so you can log in on your other devices."
                        }
                    ) {
                        accountContent(st, focus, store, nameState, nameFocusedState, currentPasswordState, newPasswordState)
                    }
                        // Shown when the device supports passkeys or the user already has some, so
                        // existing passkeys stay listed even where they cannot be created.
                        if (!st.isDemo && (store.passkeysAvailable || st.me.passkeys.isNotEmpty())) Section(
                            "Passkeys", "A passkey lets you log in with your fingerprint, face or screen lock instead of a password. Passkeys made in Chrome on the web page work here too."
                        ) {
                            passkeysContent(st, colors, store, toRemoveState)
                        }

                        if (st.me.blocked.isNotEmpty()) Section(
                            "Blocked people", "You don't see their names or the notes they leave. They aren't told."
                        ) { blockedContent(st, colors, store) }
                        // The untitled log-out section has no subtitle in demo mode.
                        Section(
                            null, if (st.isDemo) null else "Your bookings stay. Log in again with your name and password."
                        ) { logOutContent(st, colors, store, confirmLogOutState) }
                        // Gated the same as the Passkeys section.
                        if (!st.isDemo && (store.passkeysAvailable || st.me.passkeys.isNotEmpty())) PasskeyTrademark()
                        // When a stored note exists, it is shown as small centred text at the foot
                        // of the Account page.
                        st.stored?.note?.let {
                            Text(
                                it,
                                color = colors.secondary.copy(alpha = 0.8f),
                                fontSize = 11.sp,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    YouPage.Admin -> {
                        // Admins get the admin tools and others who may claim access get the code
                        // entry; when neither applies, the page shows only its back row and title.
                        if (store.isAdmin()) {
                            val role = store.state?.admin?.roleName

                            // With a role name the title becomes, for example, "Admin · Staff";
                            // without one it is plain "Admin".
                            Section(
                                role?.let {
                                    "Admin \u00b7 $it"
                                } ?: "Admin", "The tab bar switch is only remembered on this phone. Nobody else ever sees Admin."
                            ) { adminContent(onOpenAdmin, colors, store) }
                        } else if (store.canClaimAdmin) {
                            Section(
                                "Admin access", "Only for whoever looks after the laundry room. Five wrong codes lock this for 15 minutes."
                            ) { adminAccessContent(focus, store, adminCodeState) }
                        }
                    }

                    YouPage.Feedback -> FeedbackSection(store)
                    YouPage.About -> {
                        Section("How it works") { howItWorksContent(st, colors) }
                        UpdateSection(store, st)
                        // The privacy card appears only when a server URL is known, since the link
                        // is built from it.
                        store.serverUrl?.let { PrivacyCard(onOpen = { openPrivacy(uri, it) }) }
                        Section(st.title) { aboutContent(st, colors, store) }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Focus is cleared on every call, even when nothing is saved.
     */
    fun saveName(
        focus: FocusManager,
        st: LaundryState,
        store: AppStore,
        nameState: MutableState<String>
    ) {
        val n = nameState.value.trim()
        focus.clearFocus()
        // Trimming happens before the comparison, so "Room 4 " against a stored "Room 4" sends no
        // rename, and an input of only spaces is ignored. The rename runs asynchronously through
        // store.launch.
        if (n.isNotEmpty() && n != st.me.name) store.launch { store.rename(n) }
    }

    // The link carries the app language.
    private fun openPrivacy(uri: UriHandler, serverUrl: String) =
        openLink(uri, "${serverUrl.trimEnd('/')}/privacy?lang=${I18n.lang}")
}

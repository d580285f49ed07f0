/*
 * Draws the You tab with Jetpack Compose. YouScreen reads store.youPage and either hands off to a
 * full page (Profile, Updates) or renders the menu or one sub-page inside StateGate, whose content
 * lambda receives the current LaundryState. User actions go back through AppStore methods, most of
 * them wrapped in store.launch, while local remember state holds form input and which confirmation
 * dialog is open. The confirmation dialogs are composed after the page content, and the helpers
 * below build the update controls, booking list, reminder toggles, first-run sheet, privacy card
 * and menu rows.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.Booking
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.LaundrySection
import com.welrovio.laundryroom.store.UpdateState
import com.welrovio.laundryroom.store.YouPage

/** The You tab: a menu of pages, plus the confirmation dialogs they raise. */
@Composable
fun YouScreen(store: AppStore, onOpenAdmin: () -> Unit) {
    val colors = Laundry.colors
    // Used to hide the keyboard before a name or password is sent, and handed to AdminCodeSection
    // for the same purpose.
    val focus = LocalFocusManager.current
    // Lets links in the About card open through the platform URI handler.
    val uriHandler = LocalUriHandler.current

    // The password fields and pending confirmations use plain remember and are lost with
    // recreation.
    var editing by remember { mutableStateOf(false) }
    // Holds the current password for reauthentication; it is cleared together with the two
    // new-password fields once a change is sent.
    var reauthPassword by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegate so AdminCodeSection can read and write
    // the same value.
    val adminCode = remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // A non-null value opens the cancel confirmation for that booking; Bookings sets it through
    // onCancel.
    var bookingToCancel by remember { mutableStateOf<Booking?>(null) }
    // The state object itself goes to PasskeyColumnContent so the Remove buttons there can set it,
    // while the delegate below lets this function read and clear it.
    val passkeyToRemoveState = remember { mutableStateOf<PasskeyInfo?>(null) }
    var passkeyToRemove by passkeyToRemoveState
    // True while the log-out confirmation is open.
    var confirmingLogout by remember { mutableStateOf(false) }

    // Profile and Updates return before StateGate, so they draw without the back header and
    // without the dialogs composed further down; Profile calls AwayCoverDialog itself because the
    // final call is never reached on this path.
    if (store.youPage == YouPage.Profile) {
        ProfileScreen(store)
        AwayCoverDialog(store)
        return
    }
    if (store.youPage == YouPage.Updates) {
        UpdatesScreen(store)
        return
    }
    // Tracks the status dialog, which both the hero and the Your status row open.
    var showingStatus by remember { mutableStateOf(false) }

    // Everything inside reads the LaundryState that StateGate passes in as laundry.
    StateGate(store) { laundry ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null page counts as Home, so the back header appears only on a sub-page; its back
            // action calls store.popYouPage.
            if ((store.youPage ?: YouPage.Home) != YouPage.Home) {
                BackHeader(youPageTitle(store.youPage), onBack = store::popYouPage)
            }
            // Each sub-page picks its content here; the else branch is the menu itself, reached
            // for Home and for null.
            when (store.youPage) {
                YouPage.Bookings -> Bookings(store, laundry, onCancel = { bookingToCancel = it })
                YouPage.Notifications -> {
                    ReminderToggles(store)
                    // The per-type preferences show only when the server sends some.
                    if (laundry.notifyPrefs.isNotEmpty()) NotifyPrefsSection(store, laundry.notifyPrefs)
                }
                // Lists every language choice from I18n.CHOICES and ticks the one whose code
                // matches the current language; tapping a row passes its code to changeLanguage.
                YouPage.Language -> I18n.CHOICES.forEach { (code, name) ->
                    YouMenuRow(if (code == store.language.value) "✓" else "", name) {
                        store.changeLanguage(code)
                    }
                }
                YouPage.Appearance -> AppearancePicker(store)
                YouPage.Account -> {
                    // The field follows the server's name until it is edited. A blank or unchanged
                    // name is never sent.
                    var name by remember(laundry.me.name) { mutableStateOf(laundry.me.name) }
                    // The field holds the edited name locally; nothing reaches the store until
                    // Save name is tapped.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Your name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Example: with the server name "Ana", typing " Ana " trims to "Ana" and keeps
                    // the button disabled, while "Anna" enables it, and the trimmed text is what
                    // rename receives.
                    PillButton(
                        "Save name",
                        onClick = {
                            focus.clearFocus()
                            val next = name.trim()
                            store.launch { store.rename(next) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = name.trim().isNotEmpty() && name.trim() != laundry.me.name,
                    )
                    // The three password fields appear only after Change password is tapped, and
                    // sending a change sets editing back to false, which hides them again.
                    if (editing) {
                        PasswordField(reauthPassword, { reauthPassword = it }, "Current password")
                        PasswordField(newPassword, { newPassword = it }, "New password")
                        PasswordField(confirmPassword, { confirmPassword = it }, "Confirm new password")
                        // The typed values are copied into locals before the fields are cleared,
                        // so the launched changePassword call still gets them. The button enables
                        // only when the current password is non-empty and the new one is non-empty
                        // and matches the confirmation; "abc" against "abd" keeps it disabled.
                        PillButton(
                            "Change password",
                            onClick = {
                                focus.clearFocus()
                                val current = reauthPassword
                                val next = newPassword
                                store.launch { store.changePassword(current, next) }
                                reauthPassword = ""
                                newPassword = ""
                                confirmPassword = ""
                                editing = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = reauthPassword.isNotEmpty() &&
                                newPassword.isNotEmpty() && newPassword == confirmPassword,
                        )
                    } else {
                        OutlinePillButton("Change password", onClick = { editing = true })
                    }
                    // Shown when this device can make passkeys, or when the account already has
                    // some, so existing ones can still be removed. Each passkey's Remove only raises
                    // the confirmation; nothing is removed until it is confirmed.
                    if (!laundry.isDemo && (store.passkeysAvailable || laundry.me.passkeys.isNotEmpty())) Section(
                        "Passkeys", "A passkey lets you log in with your fingerprint, face or screen lock instead of a password. Passkeys made in Chrome on the web page work here too.",
                        PasskeyColumnContent(laundry, colors, store, passkeyToRemoveState),
                    )
                    // The blocked list appears only when the account has blocked at least one
                    // person.
                    if (laundry.me.blocked.isNotEmpty()) Section(
                        "Blocked people", "You don't see their names or the notes they leave. They aren't told.",
                    ) { BlockedPersonRows(laundry, colors, store) }
                    // Log out only raises the confirmation dialog below; nothing is sent until it
                    // is confirmed.
                    OutlinePillButton("Log out", onClick = { confirmingLogout = true }, color = colors.red)
                }
                // Someone who may claim admin sees the code entry, sharing adminCode with
                // AdminCodeSection; anyone else on this page gets the panel section, which
                // receives the onOpenAdmin callback.
                YouPage.Admin -> if (store.canClaimAdmin) {
                    Section("Admin access", "Only for whoever looks after the laundry room. Five wrong codes lock this for 15 minutes.") {
                        AdminCodeSection(focus, store, adminCode)
                    }
                } else Section(null, "The tab bar switch is only remembered on this phone. Nobody else ever sees Admin.") {
                    AdminPanelSection(onOpenAdmin, colors, store)
                }
                                YouPage.Feedback -> FeedbackSection(store)
                YouPage.About -> {
                    // Any link tapped in the card is opened through uriHandler.
                    AboutCard(laundry, onOpenLink = { uriHandler.openUri(it) })
                    UpdateSection(store, laundry)
                }
                YouPage.Privacy -> PrivacyPage(laundry)
                else -> {
                    // The demo bar shows only when the state carries demo data.
                    laundry.demo?.let { DemoBar(store, it) }
                    // Tapping the hero opens the same status dialog as the Your status row.
                    MeHero(store, laundry) { showingStatus = true }
                    // The safety entry shows only when the state has safety data.
                    if (laundry.safety != null) SafetyEntry(store)
                    YouMenuRow("👤", "Profile") { store.openYouPage(YouPage.Profile) }
                    YouMenuRow("🟢", "Your status") { showingStatus = true }
                    YouMenuRow("🗓️", "Your bookings") { store.openYouPage(YouPage.Bookings) }
                    YouMenuRow("🔔", "Notifications") { store.openYouPage(YouPage.Notifications) }
                    YouMenuRow("🌗", "Appearance") { store.openYouPage(YouPage.Appearance) }
                    // The row shows the current language's name, or "Automatic" when the code is
                    // not among the choices.
                    YouMenuRow("🌐", "Language", value = languageName(store.language.value)) {
                        store.openYouPage(YouPage.Language)
                    }
                    YouMenuRow("🔑", "Account") { store.openYouPage(YouPage.Account) }
                    // The App row shows the installed version name and opens the Updates page,
                    // which returns early above.
                    YouMenuRow("📱", "App", value = store.versionName) { store.openYouPage(YouPage.Updates) }
                    YouMenuRow("💬", "Feedback") { store.openYouPage(YouPage.Feedback) }
                    if (store.isAdmin || store.canClaimAdmin) {
                        // The Admin page opens the admin panel through the callback, or asks
                        // whoever may claim admin for the code.
                        YouMenuRow("⚙️", "Admin") { store.openYouPage(YouPage.Admin) }
                    }
                    // About is the last row of the menu, so it draws no divider beneath.
                    YouMenuRow("ℹ️", "About", divider = false) { store.openYouPage(YouPage.About) }
                    PrivacyCard { store.openYouPage(YouPage.Privacy) }
                    RoleSection(store)
                }
            }
        }
    }

    // Copying the state into a local lets the smart cast to non-null hold inside the dialog code.
    val booking = bookingToCancel
    if (booking != null) {
        // Example: machine "Washer 2", day "Mon", from "18:00", until "19:00" gives "Washer 2, Mon
        // 18:00–19:00.".
        val lines = "${booking.machineName}, ${booking.day} ${booking.from}–${booking.until}."
        // Remembered per store and booking so the same lambda is reused across recompositions. It
        // clears the state first, which closes the dialog, then launches cancelBooking with the
        // captured id.
        val confirmCancel: () -> Unit = remember(store, booking) {
            {
                bookingToCancel = null
                store.launch { store.cancelBooking(booking.id) }
            }
        }
        val dismissCancel = remember { { bookingToCancel = null } }
        ConfirmDialog("Cancel this booking?", lines, "Cancel booking", confirmCancel, dismissCancel, "Keep it", true)
    }
    // Same pattern as the booking dialog: a Remove button in the passkey list only sets this
    // state, and confirming clears it before launching removePasskey with the chosen id.
    val passkey = passkeyToRemove
    if (passkey != null) {
        val lines = "${passkey.label}. You won't be able to log in with it any more. You may also want to delete it from your phone's password manager."
        val confirmRemove: () -> Unit = remember(store, passkey) {
            {
                passkeyToRemove = null
                store.launch { store.removePasskey(passkey.id) }
            }
        }
        val dismissRemove = remember { { passkeyToRemove = null } }
        ConfirmDialog("Remove this passkey?", lines, "Remove", onConfirm = confirmRemove, onDismiss = dismissRemove, destructive = true)
    }
    if (confirmingLogout) {
        // Clears the flag before launching logOut so the dialog closes straight away.
        val confirmLogout: () -> Unit = remember(store) {
            {
                confirmingLogout = false
                store.launch { store.logOut() }
            }
        }
        val dismissLogout = remember { { confirmingLogout = false } }
        ConfirmDialog("Log out on this phone?", "Your bookings and check-ins stay in your account.", "Log out", onConfirm = confirmLogout, onDismiss = dismissLogout, destructive = true)
    }
    // The status row opens a dialog rather than another page.
    if (showingStatus) {
        // StatusDialog closes by calling this lambda, which resets showingStatus.
        val dismissStatus = remember { { showingStatus = false } }
        StatusDialog(store, dismissStatus)
    }
    // Composed on the menu and on every sub-page that reaches this point, as the Profile branch
    // does for itself.
    AwayCoverDialog(store)
}

/**
 * Shows the app version, a status line and one action button for the current UpdateState, plus the
 * auto-download toggle.
 */
@Composable
private fun UpdateSection(store: AppStore, laundry: LaundryState) {
    val colors = Laundry.colors
    val update = store.update

    // Maps every UpdateState to its status text, with Idle showing none. For Downloading, progress
    // is a fraction, so 0.427 becomes "42%" because toInt truncates.
    val note: String? = when (update) {
        UpdateState.Idle -> null
        UpdateState.Checking -> "Checking…"
        UpdateState.UpToDate -> "You have the latest version."
        UpdateState.Unavailable -> "This laundry room doesn't offer app updates yet."
        is UpdateState.Available ->
            "Version ${update.release.versionName} is available (${Texts.megabytes(update.release.size)})."
        is UpdateState.Downloading ->
            "Downloading version ${update.release.versionName}… ${(update.progress * 100).toInt()}%"
        is UpdateState.Ready -> "Version ${update.release.versionName} is downloaded and ready to install."
        is UpdateState.Installing -> "Installing version ${update.release.versionName}…"
        is UpdateState.Failed -> update.message
    }

    Section(
        title = "App",
        footnote = "Laundry isn't in an app store. New versions come through the laundry room's own server; installing one keeps you logged in.",
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Version", Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
            VersionLine(store.versionName, laundry.whatsNew, currentVersion = store.versionName)
        }
        if (note != null) {
            // Failure text is red; every other note uses the secondary colour.
            Text(note, color = if (update is UpdateState.Failed) colors.red else colors.secondary, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The bar reads the same progress fraction as the text, so both move together.
        if (update is UpdateState.Downloading) {
            LinearProgressIndicator(
                progress = { update.progress },
                modifier = Modifier.fillMaxWidth(),
                color = colors.blue,
                trackColor = colors.steel.copy(alpha = 0.35f),
            )
        }

        // The button follows the state: Ready gives Install, while Available or a failure that
        // still holds a release gives Download. Anything else gives Check for updates; for
        // example, Failed with a null release falls to the check button.
        if (update is UpdateState.Ready) {
            PillButton("Install update", onClick = remember(store) { { store.installUpdate() } }, modifier = Modifier.fillMaxWidth())
        } else if (update !is UpdateState.Available && (update !is UpdateState.Failed || update.release == null)) {
            // Disabled while a check, download or install is running, so a second one cannot start
            // from here.
            OutlinePillButton(
                "Check for updates",
                onClick = remember(store) { { store.launch { store.checkForUpdate(manual = true) } } },
                enabled = update !is UpdateState.Checking &&
                    update !is UpdateState.Downloading &&
                    update !is UpdateState.Installing,
            )
        } else {
            PillButton("Download update", onClick = remember(store) { { store.launch { store.downloadUpdate() } } }, modifier = Modifier.fillMaxWidth())
        }

        HorizontalDivider(color = colors.steel.copy(alpha = 0.4f))
        // Unlike the other toggles on this screen, this one calls changeAutoUpdate directly rather
        // than through store.launch.
        ToggleRow(
            "Download updates automatically",
            "When you open the app on Wi‑Fi. You still tap to install.",
            checked = store.autoUpdateOn,
            onCheckedChange = remember(store) { { on -> store.changeAutoUpdate(on) } },
        )
    }
}

/**
 * Lists upcoming bookings with a Cancel button on each unused one; the choice goes up through
 * onCancel, which only opens the confirmation in YouScreen.
 */
@Composable
private fun Bookings(store: AppStore, state: LaundryState, onCancel: (Booking) -> Unit) {
    val colors = Laundry.colors

    // With no bookings, the page offers a button that calls openLaundry with the Book section,
    // then stops.
    if (state.bookings.isEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("No upcoming bookings.", Modifier.weight(1f), color = colors.secondary, fontSize = 15.sp)
            OutlinePillButton(
                "Book a time",
                onClick = remember(store) { { store.openLaundry(LaundrySection.Book) } },
            )
        }
        return
    }

    state.bookings.forEach { booking ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Texts.bookingLine(booking), color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(Texts.bookingDetail(booking), color = colors.secondary, fontSize = 13.sp)
            }
            // A used booking gets no Cancel button.
            if (!booking.used) {
                OutlinePillButton(
                    "Cancel",
                    onClick = remember(booking, onCancel) { { onCancel(booking) } },
                    color = colors.red,
                )
            }
        }
    }
}

/**
 * Single-line password input: characters are masked, autocorrect is off, the keyboard type is
 * Password and the field fills the width.
 */
@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Shared by the Notifications page and SetupSheet. Each switch passes its new value to a store
 * method, and every one here goes through store.launch.
 */
@Composable
fun ReminderToggles(store: AppStore) {
    val colors = Laundry.colors
    ToggleRow(
        "Notifications",
        "A reminder before your bookings, and messages from roommates.",
        checked = store.notificationsOn,
        onCheckedChange = remember(store) { { on -> store.launch { store.changeNotifications(on) } } },
        icon = Icons.Filled.Notifications,
    )
    ToggleRow(
        "Alarm when laundry is done",
        "Rings like a clock alarm, even when your phone is on silent.",
        checked = store.doneAlarmOn,
        onCheckedChange = remember(store) { { on -> store.launch { store.changeDoneAlarm(on) } } },
        iconRes = R.drawable.ic_alarm,
    )
    ToggleRow(
        "Alarm for my bookings",
        "So you don't lose your slot.",
        checked = store.bookingAlarmOn,
        onCheckedChange = remember(store) { { on -> store.launch { store.changeBookingAlarm(on) } } },
        iconRes = R.drawable.ic_alarm,
    )
    // The lead-time row exists only while the booking alarm is on.
    if (store.bookingAlarmOn) {
        // How long before the slot the booking alarm rings.
        val options = listOf(
            0 to "When the slot starts",
            5 to "5 minutes before",
            10 to "10 minutes before",
            15 to "15 minutes before",
        )
        // Controls the dropdown; tapping anywhere on the row opens it, and picking an item or
        // dismissing closes it.
        var open by remember { mutableStateOf(false) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .padding(start = 34.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Ring", Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
            Box {
                // Shows the label for the stored lead; a value outside the list, such as 20, still
                // reads "20 minutes before".
                Text(
                    options.firstOrNull { it.first == store.bookingAlarmLead }?.second
                        ?: "${store.bookingAlarmLead} minutes before",
                    color = colors.blue,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                DropdownMenu(open, onDismissRequest = { open = false }) {
                    // Each item closes the menu first, then launches changeBookingAlarmLead with
                    // its minutes.
                    options.forEach { (minutes, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = remember(store, minutes) {
                                { open = false; store.launch { store.changeBookingAlarmLead(minutes) } }
                            },
                        )
                    }
                }
            }
        }
    }
    ToggleRow(
        "Live countdown",
        "An ongoing notification counts down on your lock screen and in the status bar while your laundry runs.",
        checked = store.liveOn,
        onCheckedChange = remember(store) { { on -> store.launch { store.changeLive(on) } } },
        iconRes = R.drawable.ic_timer,
    )
    ToggleRow(
        "Add bookings to Calendar",
        "Bookings show up in your calendar and disappear if cancelled.",
        checked = store.calendarSyncOn,
        onCheckedChange = remember(store) { { on -> store.launch { store.changeCalendarSync(on) } } },
        icon = Icons.Filled.DateRange,
    )
}

/** First-run sheet for choosing how to be reminded. */
@Composable
fun SetupSheet(store: AppStore) {
    val colors = Laundry.colors
    // Swiping the sheet away or tapping outside calls finishSetup, just as Done does.
    val dismiss = remember(store) { { store.finishSetup() } }
    // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column {
                Text(
                    "Reminders",
                    color = colors.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("How should Laundry remind you?", color = colors.secondary, fontSize = 15.sp)
            }
            // The same toggles as the Notifications page, bound to the same store values, so a
            // choice made here shows there too.
            ReminderToggles(store)
            Text(
                "You can change these any time under You.",
                color = colors.secondary,
                fontSize = 13.sp,
            )
            PillButton(
                "Done",
                onClick = remember(store) { { store.finishSetup() } },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
        }
    }
}

/** The privacy summary as a card on You; the full page stays one tap away. */
@Composable
private fun PrivacyCard(onOpen: () -> Unit) {
    val colors = Laundry.colors
    // The whole card is one button with an accessibility label. Its tint is a little stronger in
    // dark mode, 0.18 against 0.14 alpha.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.good.copy(alpha = if (colors.isDark) 0.18f else 0.14f))
            .clickable(
                onClickLabel = "Open the privacy page",
                role = androidx.compose.ui.semantics.Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(colors.good),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the text beside it already says what the
            // card is.
            Icon(
                painterResource(R.drawable.ic_shield),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.bgTop,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                "Your privacy matters to us.",
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "We care a lot about keeping your information safe and private.",
                color = colors.ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Text(
                "See what we keep ›",
                modifier = Modifier.padding(top = 2.dp),
                color = colors.good,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Title for the back header; any page not listed, and null, falls back to "You".
 */
private fun youPageTitle(p: YouPage?) = when (p) {
    YouPage.Bookings -> "Your bookings"
    YouPage.Notifications -> "Notifications"
    YouPage.Language -> "Language"
    YouPage.Appearance -> "Appearance"
    YouPage.Account -> "Account"
    YouPage.Admin -> "Admin"
    YouPage.Feedback -> "Feedback"
    YouPage.About -> "About"
    else -> "You"
}

/**
 * Finds the display name for a language code in I18n.CHOICES; an unknown code gives "Automatic",
 * which YouMenuRow then translates.
 */
private fun languageName(code: String) =
    I18n.CHOICES.firstOrNull { it.first == code }?.second ?: "Automatic"

/** One line of the grouped You menu: plain title, small chevron, hairline between. */
@Composable
private fun YouMenuRow(icon: String, label: String, value: String? = null, divider: Boolean = true, onClick: () -> Unit) {
    val colors = Laundry.colors
    // The whole row is one click target with the Button role, so the chevron is only decorative.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji and the value are shown as they are; only "Automatic" is translated.
        RawText(icon, fontSize = 20.sp)
        Text(label, Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
        if (value != null) {
            RawText(if (value == "Automatic") tr(value) else value, color = colors.secondary, fontSize = 14.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.secondary)
    }
    // Callers pass divider = false for the last row of a group, as About does.
    if (divider) HorizontalDivider(color = colors.steel.copy(alpha = 0.4f))
}

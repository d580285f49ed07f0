package com.welrovio.laundryroom.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.DoorTone
import com.welrovio.laundryroom.data.MachineKind
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.WhatsNew
import com.welrovio.laundryroom.store.AppConfig
import com.welrovio.laundryroom.store.AppStore

import kotlinx.coroutines.delay

/** The sign-in screen. A returning resident gives name and password; a
 *  newcomer also gives the invite [code] and, if the building asks, a room
 *  number. */
@Composable
fun JoinScreen(store: AppStore) {
    val colors = Laundry.colors
    val focus = LocalFocusManager.current

    // These survive recreation through rememberSaveable. The building fields below use plain
    // remember and are filled again when the effect reruns.
    var isNewcomer by rememberSaveable { mutableStateOf(false) }
    // After logging out or leaving, the room left is filled in again.
    var server by rememberSaveable { mutableStateOf(store.serverUrl ?: AppConfig.DEFAULT_SERVER) }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var room by rememberSaveable { mutableStateOf("") }
    var whatsNew: WhatsNew? by remember { mutableStateOf(null) }  // building's "What's new" note
    var terms: String? by remember { mutableStateOf(null) }      // notice shown to newcomers
    var showRoom by remember { mutableStateOf(false) }    // building asks for a room
    var requireRoom by remember { mutableStateOf(false) } // building makes it required
    var title: String? by remember { mutableStateOf(null) }     // building's title
    var needsCode by remember { mutableStateOf(true) }    // newcomers answer the invite [code]
    var managerName: String? by remember { mutableStateOf(null) } // who resets a forgotten password
    var error: String? by remember { mutableStateOf(null) }
    var busy by remember { mutableStateOf(false) }
    // The building lets people look without an account ("Just looking").
    var canLook by remember { mutableStateOf(false) }
    // The building's demo flag. When it's on, "Try a demo" becomes available.
    var demoAllowed by remember { mutableStateOf(false) }

    // Once the address stops moving, look the building up so the heading
    // shows its name and the room field knows whether to appear.
    LaunchedEffect(server) {
        // A new value of server cancels this effect during the delay and starts it again, so the
        // lookup runs only after the address has stayed the same for 600 ms.
        delay(600)
        // A null result resets every field below to its default, so nothing from the previous
        // building stays on screen.
        val info = store.lookUp(server)
        title = info?.title
        // An unknown building is treated as one that needs an invite code.
        needsCode = info?.needsCode ?: true
        managerName = info?.admin
        canLook = (info?.observers == true)
        demoAllowed = (info?.demo == true)
        whatsNew = info?.whatsNew
        terms = info?.terms
        // roomRequired has three states: null hides the room field, false shows it as optional,
        // and true makes it required.
        showRoom = info?.roomRequired != null
        requireRoom = info?.roomRequired == true
    }

    // One place to try to sign in, used by the button and the keyboard's
    // Go key.
    fun go(turnstileToken: String? = null) {
        // The keyboard's Go key can call this while the button is disabled, so the button's rule
        // is checked again here. Only the name is trimmed, so spaces in a password count.
        if (busy || name.trim().isEmpty() || password.isEmpty()) return
        if (isNewcomer && showRoom && requireRoom) {
            val n = room.trim()
            // Three digits with an optional leading zero: "912" and "0912" pass, while "12" and
            // "10912" fail. Only a required room is checked; an optional one is sent as typed.
            val roomOk = Regex("^0?\\d{3}$").matches(n)
            if (!roomOk) { error = "Write your room number, like 0912."; return }
        }
        focus.clearFocus()
        // busy is set before the launch, so a second tap or Go press returns early instead of
        // signing in twice.
        busy = true; error = null
        store.launch {
            // A null result clears the error; any other string is shown as the problem.
            error = store.signIn(
                server,
                isNewcomer,
                name.trim(),
                password,
                code.trim(),
                if (showRoom) room else "",
                turnstileToken,
            )
            // busy is reset whatever the result, so the buttons come back after a failure too.
            busy = false
        }
    }

    // The same sign-in with a passkey. Logging in needs nothing typed;
    // creating an account still needs a name and password.
    // A non-empty result is a problem to show; an empty one means nothing
    // to show.
    fun goPasskey() {
        // A returning resident can use a passkey with both fields empty. Only a newcomer must fill
        // in name and password.
        if (busy || (isNewcomer && (name.trim().isEmpty() || password.isEmpty()))) return
        if (isNewcomer && showRoom && requireRoom) {
            val n = room.trim()
            val roomOk = Regex("^0?\\d{3}$").matches(n)
            if (!roomOk) { error = "Write your room number, like 0912."; return }
        }
        focus.clearFocus()
        busy = true; error = null
        store.launch {
            val result = store.signInWithPasskey(
                server,
                isNewcomer,
                name.trim(),
                password,
                code.trim(),
                if (showRoom) room else "",
            )
            // An empty string is turned into null, so it clears the error instead of showing a
            // blank red line.
            error = result?.ifEmpty { null }
            busy = false
        }
    }

    // "Just looking": no name, no invite code. The store enters the building
    // as an observer; a non-null result is a problem to show.
    fun look() {
        // Name, password and code are ignored here; only the server is used.
        if (busy) return
        focus.clearFocus()
        busy = true; error = null
        store.launch {
            // A null result means the observer entry worked and clears the error.
            error = store.enterObserver(server)
            busy = false
        }
    }

    // "Try a demo": the same sequence as [look], starting the building's demo.
    fun tryDemo() {
        if (busy) return
        focus.clearFocus()
        busy = true; error = null
        store.launch {
            // As with look(), a null result clears the error and any other string is shown.
            error = store.startDemo(server)
            busy = false
        }
    }

    // MARK: - layout

    // The directory of homes stands in for the form until one is picked.
    var picking by rememberSaveable { mutableStateOf(false) }
    BackHandler(picking) { picking = false }
    if (picking) {
        PropertyScreen(store) { picked, _ -> server = picked; picking = false }
        return
    }
    // The server's security check, when it asks for one before a log-in.
    store.challengeUrl?.let { url ->
        PasswordChallengeDialog(url, onToken = { store.challengeUrl = null; go(it) }, onDismiss = { store.challengeUrl = null })
    }

    Box(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capped at 480dp and centred.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 44.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The machine door.
            MachineDoor(kind = MachineKind.Washer, tone = DoorTone.Mine, height = 120.dp)

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fallback shows before the lookup finishes and whenever it finds no building.
                Text(
                    title ?: "Laundry room",
                    color = colors.ink, fontSize = 32.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    lineHeight = 38.sp,
                )
                Text(
                    "Book a time, check in your laundry and get reminded when it's done.",
                    color = colors.secondary, fontSize = 15.sp, textAlign = TextAlign.Center,
                )
            }

            // Switch between logging in and creating an account.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(colors.glass)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Switching mode clears the error, because the message belongs to the other mode.
                // The typed fields are kept.
                ModeTab("I have an account", !isNewcomer, Modifier.weight(1f)) {
                    isNewcomer = false; error = null
                }
                ModeTab("New here", isNewcomer, Modifier.weight(1f)) {
                    isNewcomer = true; error = null
                }
            }

            // Name and password; a newcomer also gives the invite code and,
            // if the building asks, a room.
            GlassCard(Modifier.fillMaxWidth(), radius = 24.dp, padding = 0.dp) {
                // There is no onDone, because this field's action is Next and moves focus rather
                // than submitting.
                JoinField(Icons.Filled.Person, name, { name = it },
                    "Your name",
                    KeyboardOptions(capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next))
                FieldDivider()
                JoinField(Icons.Filled.Lock, password, { password = it },
                    "Password",
                    KeyboardOptions(imeAction = if (isNewcomer) ImeAction.Next else ImeAction.Go),
                    onDone = { go() }, secret = true)
                if (isNewcomer) {
                    FieldDivider()
                    JoinField(Icons.Filled.Key, code, { code = it },
                        if (needsCode) "Invite code" else "Invite code (optional)",
                        KeyboardOptions(imeAction = if (showRoom) ImeAction.Next else ImeAction.Go),
                        onDone = { go() })
                    if (showRoom) {
                        FieldDivider()
                        JoinField(Icons.Filled.Home, room, { room = it },
                            if (requireRoom) "Room number" else "Room number (optional)",
                            KeyboardOptions(keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Go),
                            onDone = { go() })
                    }
                }
                FieldDivider()
                JoinField(Icons.Filled.LocationOn, server, { server = it },
                    "Laundry room address",
                    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done))
            }
            TextButton({ picking = true }) {
                Text("Find your home", color = colors.secondary, fontSize = 13.sp)
            }

            error?.let {
                Text(it, color = colors.red, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            }

            // The account buttons, grouped as one unit beneath the fields.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A key icon on the password button.
                PillButton(
                    text = when {
                        // busy is checked before the mode, so the label shows progress in either
                        // mode.
                        busy && isNewcomer -> "Creating account…"
                        busy -> "Logging in…"
                        isNewcomer -> "Create account"
                        else -> "Log in with password"
                    },
                    onClick = { go() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && name.trim().isNotEmpty() && password.isNotEmpty(),
                    primary = true,
                    leading = { enabled ->
                        Icon(painterResource(R.drawable.ic_key), null,
                            tint = if (enabled) colors.onAccent else colors.secondary,
                            modifier = Modifier.size(24.dp))
                    },
                )
                if (store.passkeysAvailable) {
                    PillButton(
                        text = if (isNewcomer) "Create account with a passkey"
                                else "Log in with a passkey",
                        onClick = { goPasskey() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && !(isNewcomer && (name.trim().isEmpty() || password.isEmpty())),
                        primary = true,
                        leading = { enabled ->
                            Icon(Icons.Filled.Fingerprint, null,
                                tint = if (enabled) Laundry.colors.onAccent else Laundry.colors.secondary,
                                modifier = Modifier.size(24.dp))
                        },
                    )
                }
            }
            // For newcomers: a password is always needed, a passkey is an
            // addition to it.
            if (store.passkeysAvailable && isNewcomer) {
                Text(
                    "A password is always needed. Adding a passkey also lets you log in with your fingerprint, face or screen lock.",
                    color = colors.secondary, fontSize = 13.sp, lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The building's notice for newcomers, if it has one.
            if (isNewcomer) {
                // The notice is shown only in the newcomer mode, and only if the building sent
                // one.
                terms?.let {
                    Text(
                        it,
                        color = colors.secondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Only a returning resident needs the forgot-password route.
            if (!isNewcomer) {
                // managerName may be null, as it is before the lookup or when there is no
                // building.
                Text(
                    Texts.forgotPassword(managerName, store.passkeysAvailable),
                    color = colors.secondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The row appears when either route is on, and shows only what
            // the building offers: "Just looking", "Try a demo", or both.
            if (canLook || demoAllowed) {
                // The divider and note appear only when at least one of the two buttons does.
                Column(Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    OrDivider()
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (canLook) {
                            // With weight(1f), a single button fills the row and two buttons split
                            // it equally.
                            OutlinePillButton(
                                text = "Just looking",
                                onClick = { look() },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                            )
                        }
                        if (demoAllowed) {
                            OutlinePillButton(
                                text = "Try a demo",
                                onClick = { tryDemo() },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                            )
                        }
                    }
                    // Reads exactly what the row offers and no more.
                    Text(
                        Texts.joinExtrasNote(canLook, demoAllowed),
                        color = colors.secondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Version and the building's "What's new" note.
            VersionLine(store.versionName, whatsNew)
            // The passkey trademark line, wherever passkeys are offered.
            if (store.passkeysAvailable) PasskeyTrademark()
        }
    }
}

// MARK: - pieces

@Composable
private fun JoinField(
    icon: ImageVector,
    text: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardOptions,
    secret: Boolean = false,
    small: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    val colors = Laundry.colors
    // The container and indicator are transparent so the card shows through, and FieldDivider
    // marks the gaps between fields.
    TextField(
        value = text,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
            color = if (small) colors.secondary else colors.ink,
            fontSize = if (small) 13.sp else 16.sp,
        ),
        placeholder = {
            Text(placeholder, color = colors.secondary,
                fontSize = if (small) 13.sp else 16.sp, maxLines = 1)
        },
        leadingIcon = {
            Icon(icon, null, tint = colors.secondary, modifier = Modifier.size(22.dp))
        },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboard,
        keyboardActions = KeyboardActions(onGo = { onDone?.invoke() }),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** A rule between fields, indented 52dp past the leading icon so it starts
 *  under the text rather than running the full width. */
@Composable
private fun FieldDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        color = Laundry.colors.steel.copy(alpha = 0.4f),
    )
}

/** One segment of the "I have an account" / "New here" switch. The selected
 *  segment fills with the blue accent and shows its label in on-accent
 *  colour; the other stays transparent with ink text. */
@Composable
private fun ModeTab(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colors = Laundry.colors
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(if (selected) colors.blue else Color.Transparent)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) colors.onAccent else colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

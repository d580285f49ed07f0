/*
 * Lays out the join form's input fields inside a column: an optional email field, then name and
 * password, then optional access-code, room-number and server-address fields, with a divider
 * between each. Each field writes its edits straight back into the MutableState it was given, so
 * the caller owns every value and sees changes at once. The flags needsEmail, register,
 * emailLogin, needsCode, askRoom, invited and chosenServer decide which fields appear and pick
 * their labels and keyboard actions. The password, code and room fields pass the whole state set
 * to submit when their keyboard action fires; the email, name and server fields never call it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import com.welrovio.laundryroom.data.InviteInfo
import com.welrovio.laundryroom.store.AppStore

import kotlin.text.take

/**
 * As a ColumnScope extension, this can only be called from inside a Column's content. It adds its
 * fields in call order, and that order is the order they appear on screen.
 */
@Composable
private fun ColumnScope.JoinScreenSection5(
    needsEmail: Boolean,
    email: MutableState<String>,
    name: MutableState<String>,
    password: MutableState<String>,
    canSubmit: Boolean,
    register: MutableState<Boolean>,
    room: MutableState<String>,
    focus: FocusManager,
    store: AppStore,
    server: MutableState<String>,
    code: MutableState<String>,
    invited: Boolean,
    chosenServer: String?,
    emailLogin: MutableState<Boolean>,
    needsCode: MutableState<Boolean>,
    askRoom: MutableState<Boolean>,
    roomRequired: MutableState<Boolean>,
    invite: MutableState<InviteInfo?>,
    errorText: MutableState<String?>,
    challengeNeeded: MutableState<Boolean>,
    challengeUrl: MutableState<String?>,
    working: MutableState<Boolean>,
) {
                // The divider sits inside this branch, so hiding the email field leaves no stray
                // divider above the name field.
                if (needsEmail) {
                    JoinField(
                        icon = Icons.Filled.Email,
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = "Email",
                        keyboard = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                    )
                    FieldDivider()
                }
                // The name field is always shown. Its meaning and its label change with the
                // register and emailLogin flags.
                JoinField(
                    icon = Icons.Filled.Person,
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = when {
                        // The register check comes first, so when both register and emailLogin are
                        // true, the register label wins.
                        register.value -> "Name others will see"
                        emailLogin.value -> "Email or name"
                        else -> "Name"
                    },
                    // 注册时填的是显示名，首字母大写；登录时是账号，不自动大写
                    keyboard = if (register.value) {
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        )
                    } else {
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        )
                    },
                )
                FieldDivider()
                // The password field is always shown. In register mode its label states the
                // six-character minimum, but the length is not checked here.
                JoinField(
                    icon = Icons.Filled.Lock,
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = if (register.value) {
                        "Password, at least 6 characters"
                    } else {
                        "Password"
                    },
                    keyboard = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = if (register.value && needsCode.value) {
                            // Next is used when registering with needsCode set, because an
                            // access-code field may follow. In every other case Go submits
                            // straight from the password field.
                            ImeAction.Next
                        } else {
                            ImeAction.Go
                        },
                    ),
                    isPassword = true,
                    onSubmit = {
                        submit(canSubmit, focus, store, register, askRoom, roomRequired, invite, room, errorText, challengeNeeded, server, challengeUrl, working, needsEmail, name, password, code, email)
                    },
                )

                // The access-code field needs all three conditions at once: register mode,
                // needsCode set, and invited false. Invited users never see it.
                if (register.value && needsCode.value && !invited) {
                    FieldDivider()
                    // The code field's action is Next when askRoom is true and Go otherwise. The
                    // room field needs register and !invited as well, and this branch already
                    // guarantees both, so askRoom alone tells whether a room field follows.
                    JoinField(
                        icon = Icons.Filled.Info,
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = "Access code (based on your invitation)",
                        keyboard = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            imeAction = if (askRoom.value) ImeAction.Next else ImeAction.Go,
                        ),
                        onSubmit = {
                            submit(canSubmit, focus, store, register, askRoom, roomRequired, invite, room, errorText, challengeNeeded, server, challengeUrl, working, needsEmail, name, password, code, email)
                        },
                    )
                }

                // The room field uses the same register and !invited conditions as the code field.
                // That is why the code field can rely on askRoom to know whether a room field
                // comes next.
                if (register.value && askRoom.value && !invited) {
                    FieldDivider()
                    // With the filter below, an input of "0912345" becomes "09123". The value
                    // stays a string, so a leading zero such as the one in "0912" is kept.
                    JoinField(
                        icon = Icons.Filled.LocationOn,
                        value = room.value,
                        onValueChange = { v ->
                            // keep digits only, at most 5
                            room.value = v.filter { it.isDigit() }.take(5)
                        },
                        label = if (roomRequired.value) {
                            "Room number, like 0912. Only admins see it"
                        } else {
                            "Room number (optional). Only admins see it"
                        },
                        keyboard = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Go,
                        ),
                        onSubmit = {
                            submit(canSubmit, focus, store, register, askRoom, roomRequired, invite, room, errorText, challengeNeeded, server, challengeUrl, working, needsEmail, name, password, code, email)
                        },
                    )
                }

                // The address field appears only when no server has been chosen yet. Its Done
                // action has no onSubmit, so finishing this field never calls submit.
                if (chosenServer == null) {
                    FieldDivider()
                    JoinField(
                        icon = Icons.Filled.Home,
                        value = server.value,
                        onValueChange = { server.value = it },
                        label = "Laundry room address",
                        keyboard = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                        singleLine = true,
                    )
                }
}

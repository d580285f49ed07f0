/*
 * Lays out the join card's fields from state the caller owns, writing each edit straight back into
 * the matching MutableState. Which optional fields appear depends on the register flag, which
 * gates the code and room fields. One submit lambda is built per composition and handed to the
 * password, code and room fields. The address field is always shown last, after a divider.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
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
import com.welrovio.laundryroom.store.AppStore

/**
 * The fields inside the join screen's card: name and password, the access
 * code and room number when registering, and the laundry room address, with
 * dividers between them.
 */
@Composable
internal fun ColumnScope.JoinScreenColumnContent(
    name: MutableState<String>,
    password: MutableState<String>,
    register: MutableState<Boolean>,
    room: MutableState<String>,
    askRoom: MutableState<Boolean>,
    roomRequired: MutableState<Boolean>,
    needsCode: MutableState<Boolean>,
    code: MutableState<String>,
    server: MutableState<String>,
    errorText: MutableState<String>,
    working: MutableState<Boolean>,
    canSubmit: Boolean,
    store: AppStore,
    focus: FocusManager,
) {
    // askRoom and needsCode count only in register mode, and roomRequired only when the room field
    // shows. For example, register false with askRoom true gives showAskRoom false, so the room
    // field is hidden.
    val showRegister = register.value
    val showAskRoom = showRegister && askRoom.value
    val showRoomRequired = showAskRoom && roomRequired.value
    val showNeedsCode = showRegister && needsCode.value
    JoinField(
        icon = Icons.Filled.Person,
        value = name.value,
        onValueChange = { name.value = it },
        label = if (showRegister) "Name others will see" else "Name",
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Next,
        ),
    )
    FieldDivider()

    // The lambda captures canSubmit as it was at this composition, so a recomposition is needed
    // before a changed value reaches submit.
    val onSubmit = { submit(canSubmit, focus, store, register, askRoom, roomRequired, room, errorText, working, server, name, password, code) }

    // The keyboard action is Next when the code field follows, otherwise Go.
    JoinField(
        icon = Icons.Filled.Lock,
        value = password.value,
        onValueChange = { password.value = it },
        label = if (showRegister) "Password, at least 6 characters" else "Password",
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = if (showRegister && showNeedsCode) ImeAction.Next else ImeAction.Go,
        ),
        isPassword = true,
        onDone = onSubmit,
    )
    // The code field shows only when registering with needsCode set; its action is Next when the
    // room field comes after it.
    if (showNeedsCode) {
        FieldDivider()
        JoinField(
            icon = Icons.Filled.Info,
            value = code.value,
            onValueChange = { code.value = it },
            label = "Access code, on the laundry room poster",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                imeAction = if (showAskRoom) ImeAction.Next else ImeAction.Go,
            ),
            onDone = onSubmit,
        )
    }
    // Digits are kept and cut to five, so "09-12a" becomes "0912" and "1234567" becomes "12345".
    // The label changes only its wording between required and optional.
    if (showAskRoom) {
        FieldDivider()
        JoinField(
            icon = Icons.Filled.LocationOn,
            value = room.value,
            // Keep only digits, at most five of them.
            onValueChange = { raw: String -> room.value = raw.filter { it.isDigit() }.take(5) },
            label = if (showRoomRequired) "Room number, like 0912. Only admins see it"
                    else "Room number (optional). Only admins see it",
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
            onDone = onSubmit,
        )
    }
    FieldDivider()
    // Unlike the three fields above, this one gets no onDone, and its action is Done.
    JoinField(
        icon = Icons.Filled.Home,
        value = server.value,
        onValueChange = { server.value = it },
        label = "Laundry room address",
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
        singleLine = true,
    )
}

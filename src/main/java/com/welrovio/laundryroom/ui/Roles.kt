/*
 * Shows the admin screen for role grants, and its removal flow. It reloads roles on entry and on
 * refresh, and renders them through RolesAdminContent. Three remembered states link the parts:
 * showPick opens a person picker, person holds the chosen pair, and a non-null grantState opens a
 * confirm dialog. Confirming clears grantState and hands the grant to revokeGrant on the store.
 */
package com.welrovio.laundryroom.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.RolesOverview
import com.welrovio.laundryroom.store.AppStore

// ---------------------------------------------------------------------------------------------
// Roles
// ---------------------------------------------------------------------------------------------

@Composable
fun AdminRolesScreen(store: AppStore, onBack: () -> Unit) {
    val c = Laundry.colors
    BackHandler(onBack = onBack)
    // The Unit key runs the load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { store.loadRoles() }
    // The MutableState holder itself is passed down, not its value, so RolesAdminContent gets the
    // same object the picker writes to.
    val person = remember { mutableStateOf<Pair<String, String>?>(null) }
    var showPick by remember { mutableStateOf(false) }
    val grantState = remember { mutableStateOf<RolesOverview.Grant?>(null) }
    var filter by remember { mutableStateOf("") }
    var roleFilter by remember { mutableStateOf<String?>(null) }
    var scopeFilter by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        BackRow("Admin", onBack)
        // Pull-to-refresh calls loadRoles again, and the trailing lambda lets the content open the
        // picker.
        Refreshable(store, { store.loadRoles() }) { RolesAdminContent(store, c, filter, grantState, roleFilter, scopeFilter, person) { showPick = true } }
    }

    if (showPick) AlertDialog(
        onDismissRequest = { showPick = false },
        confirmButton = {},
        dismissButton = { TextButton({ showPick = false }) { Text("Cancel", color = c.secondary) } },
        title = { Text("Pick a person") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Before roles have loaded, store.roles is null, so the dialog lists no one and only
            // Cancel works.
            val people = store.roles?.people ?: emptyList()
            // Keying by the pair's first element keeps each choice's composition tied to that
            // entry when the list reorders.
            people.forEach { p -> key(p.first) { PersonChoice(p.second, { person.value = p; showPick = false }) } }
        } }
    )

    grantState.value?.let { g ->
        val awaySub = buildString {
            append(g.name); append(" stops being "); append(g.roleName)
            append(" (")
            append(g.scopeName); append(").")
        }
        // The confirm action clears grantState before launching the removal, so the dialog closes
        // at once while revokeGrant runs asynchronously.
        ConfirmDialog(
            "Take this role away?", awaySub,
            confirmLabel = "Take it away", destructive = true,
            onConfirm = { grantState.value = null; store.launch { revokeGrant(store, g) } },
            onDismiss = { grantState.value = null }
        )
    }
}

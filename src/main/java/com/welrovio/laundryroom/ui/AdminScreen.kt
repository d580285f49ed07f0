package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore

/**
 * The Admin tab (and You → Admin): the admin overview, loaded when it opens and on a pull, with
 * its panes, the sub-pages it links to (moderation, roles, the full web admin page), the settings
 * view, and the dialogs its rows ask for (a confirmation, or a machine's note, name or mark).
 */
@Composable
fun AdminScreen(store: AppStore) {
    val pane = remember { mutableStateOf("") }
    val subPage = remember { mutableStateOf("") }
    val settingsTab = remember { mutableStateOf("") }
    val settingsOpen = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<AdminConfirm?>(null) }
    val input = remember { mutableStateOf<AdminInput?>(null) }
    LaunchedEffect(Unit) { loadAdminAction(store) }

    val back = { subPage.value = "" }
    when (subPage.value) {
        "moderation" -> return AdminModerationScreen(store, back)
        "roles" -> return AdminRolesScreen(store, back)
        "web" -> return AdminWebScreen(store, back)
        "safety" -> return AdminSafetyScreen(store, back)
    }
    val overview = store.adminOverview
    if (overview == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            store.adminError?.let { Text(it, color = Laundry.colors.red, fontSize = 15.sp) } ?: CircularProgressIndicator()
        }
        return
    }
    if (settingsOpen.value) return AdminSettingsView(store, overview, settingsTab.value) { settingsOpen.value = false }
    Refreshable(store, { loadAdminAction(store) }) {
        Box(Modifier.fillMaxSize()) {
            AdminScreenBody(store, overview, pane, subPage, settingsTab, settingsOpen, confirm, input)
        }
    }
    confirm.value?.let { item ->
        ConfirmDialog(
            item.title, item.message, item.button,
            onConfirm = {
                confirm.value = null
                store.launch { adminConfirmAction(store, item) }
            },
            onDismiss = { confirm.value = null },
            destructive = item.destructive,
        )
    }
    input.value?.let { item -> AdminInputDialog(store, overview, item) { input.value = null } }
}

/*
 * Renders the floor page: the floor detail replaces it while a floor page is selected, and the
 * staff home screen replaces it for staff with a home set. Otherwise it loads the message board
 * once posts are shown, then draws the page content inside a refreshable column. Helpers supply
 * the setup dialog, the post/event buttons, section headers and staff links.
 */
package com.welrovio.laundryroom.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * "My Floor" — the floor's sections on one refreshable page. Opens the floor detail instead while a floor
 * page is selected, and the staff home screen for staff whose home is set.
 */
@Composable
fun FloorScreen(store: AppStore, z: Boolean = false) {
    // Passing z = true skips the detail redirect, so the plain page shows even while floorPage is
    // set.
    if (!z && store.floorPage != null) {
        FloorDetail(store, false)
        return
    }
    // Staff with a home go to the staff home screen instead of the floor page.
    if (store.state?.staff?.home == true) {
        StaffHomeScreen(store, null)
        return
    }
    // Keyed on postsShown, so it runs again when posts are toggled. The null check means the board
    // is fetched once per board rather than on every recomposition.
    LaunchedEffect(store.postsShown) {
        if (store.postsShown && store.messageBoard == null) store.loadBoard()
    }
    // Content appears only once StateGate supplies a LaundryState, and pull-to-refresh goes
    // through refreshFloorPage.
    StateGate(store) { laundryState ->
        FloorPageColumn(store, onRefresh = { refreshFloorPage(store) }) {
            floorPageContent(laundryState, store)
        }
    }
}

/** Shown in place of an action while the floor's rooms are still being set up. Always closeable. */
@Composable
private fun SetupPendingDialog(onDismiss: () -> Unit) {
    // Tapping outside and pressing OK both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Still setting up") },
        text = { Text("We're finishing setting up this floor's rooms. Give it a few minutes, then try this again.") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
    )
}

/** The "New post" / "New event" pair; each is offered only when it's available. */
@Composable
private fun QuickActions(store: AppStore, state: LaundryState) {
    val canPost = store.postsShown
    // Observers never get the event button, whatever the events block allows.
    val canAdd = !store.isObserver && state.events?.canAdd == true
    if (!canPost && !canAdd) return
    // Each shown button has weight 1, so a lone button fills the row and a pair splits it evenly.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canPost) {
            OutlinePillButton("✏️ New post", onClick = { store.newPost() }, modifier = Modifier.weight(1f))
        }
        if (canAdd) {
            OutlinePillButton("📅 New event", onClick = { store.newEvent() }, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        color = LocalAppColors.current.ink2,
    )
}

/**
 * Parameters are joined with "&", so url must already carry a query. With owner, observer and
 * token "a b", the result ends "&owner=1&staff=a%20b". A null or empty token adds no staff
 * parameter.
 */
private fun staffUrl(url: String, accessToken: String?, isOwner: Boolean, observer: Boolean): String {
    val withOwner = if (isOwner) "$url&owner=1" else url
    return if (observer && !accessToken.isNullOrEmpty()) {
        "$withOwner&staff=${Uri.encode(accessToken)}"
    } else withOwner
}

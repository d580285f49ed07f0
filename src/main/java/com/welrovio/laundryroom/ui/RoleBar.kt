/*
 * Renders a settings section where an admin with role-switching rights picks which role they view
 * the app as. It reads the admin record from the store's state and works out the effective role
 * from the store's act-as flag, the admin's acting flag and the store's preview value. That role
 * chooses the note text and which option is marked. Admins who can preview get four radio-style
 * rows; the others get one toggle button. Each choice runs store.switchRole inside store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.AdminInfo
import com.welrovio.laundryroom.store.AppStore

/**
 * Whether this admin may switch the role they view the app as: they can
 * preview other roles, act as a resident, or are already doing either.
 */
val AdminInfo.canSwitchRole: Boolean
    get() = canPreview || canActAsResident || actingAs || previewAs != null

@Composable
fun RoleSection(store: AppStore) {
    // Draws nothing while the state or its admin is null.
    val admin = store.state?.admin ?: return
    if (!admin.canSwitchRole) return
    val colors = Laundry.colors
    // Which tier this admin is effectively pretending to be right now.
    val previewAs = when {
        // Acting as a resident outranks any preview value: actAs true with store.previewAs "ra"
        // still gives "resident". With neither flag set and no preview value, the result is
        // "developer".
        store.actAs || admin.actingAs -> "resident"
        else -> store.previewAs ?: "developer"
    }
    // Any role other than the three named, "developer" included, gets the default invitation text.
    val note = when (previewAs) {
        "resident" -> "You're using the app as a resident. Come back here to switch back."
        "ra", "housing" -> "Read-only preview. Nothing you do here is saved. Come back here to switch back."
        else -> "Try the app the way residents, RAs and the Housing Office see it."
    }
    Section("View the app as", note) {
        if (admin.canPreview) {
            listOf(
                "developer" to "Developer",
                "resident" to "Resident",
                "ra" to "RA",
                "housing" to "Housing Office",
            ).forEach { (key, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.RadioButton) { store.launch { store.switchRole(key) } }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(label, Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
                    // The check mark appears only on the row whose key equals the effective role.
                    if (previewAs == key) {
                        Text("\u2713", color = colors.blue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else if (previewAs == "resident") {
            // Without preview rights the only switch is a toggle, sending "developer" to leave
            // resident mode and "resident" otherwise.
            OutlinePillButton("Back to my role", onClick = { store.launch { store.switchRole("developer") } })
        } else {
            OutlinePillButton("Use the app as a resident", onClick = { store.launch { store.switchRole("resident") } })
        }
    }
}

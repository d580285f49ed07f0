/*
 * Lists each role grant with its holder, role, scope and an optional since-and-by line, and shows
 * a Remove button on grants that allow revoking and have an id. Pressing Remove does not revoke
 * anything here; it only stores that grant in the caller-supplied revoking state.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.RolesOverview
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun GrantListSection(
    data: RolesOverview,
    store: AppStore,
    colors: LaundryColors,
    revoking: MutableState<RolesOverview.Grant?>,
) {
    data.grants.forEach { grant ->
        key("${grant.id}-${grant.uid}-${grant.role}-${grant.scope}") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(grant.name + if (grant.me) " (you)" else "", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(grant.roleName + " · " + grant.scopeName, color = colors.secondary, fontSize = 12.sp)
                    grant.at?.let { at -> Text("Since $at" + (grant.by?.let { by -> ", by $by" } ?: ""), color = colors.secondary, fontSize = 11.sp) }
                }
                // A grant without an id is still listed but never offers Remove.
                if (grant.canRevoke && grant.id != null) {
                    OutlinePillButton(
                        "Remove",
                        onClick = { revoking.value = grant },
                        enabled = !store.isBusy,
                    )
                }
            }
        }
    }
}

/*
 * Draws the roles screen from store.roles and never changes that data itself. Every change goes
 * out through store.rolesAct as a map whose "action" key is claim or grant. The typed code, chosen
 * role, laundry, person and grant picked for removal all live in MutableState holders passed in by
 * the caller, so they survive recomposition. The caller reacts when pickPerson or revoking is set.
 * Until the overview loads, only the title and a loading or error line show.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.RolesOverview
import com.welrovio.laundryroom.store.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Body of the refreshable roles screen: claiming Developer, who holds which
// role, giving a role and the activity log.

@Composable
internal fun BoxScope.AdminRolesRefreshableContent(store: AppStore, colors: LaundryColors, code: MutableState<String>, revoking: MutableState<RolesOverview.Grant?>, role: MutableState<String?>, scope: MutableState<String?>, person: MutableState<Pair<String, String>?>, pickPerson: MutableState<Boolean>) {
Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 24.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
) {
    ScreenTitle("Roles")
    val ov = store.roles
    if (ov == null) {
        // When rolesError is set it shows in red; otherwise "Loading…" shows in the secondary
        // colour.
        Text(store.rolesError ?: "Loading…",
            color = if (store.rolesError != null) colors.red else colors.secondary,
            fontSize = 15.sp)
        // Returning from the Column lambda skips every section below, since they all need ov.
        return@Column
    }

    // Claim Developer — only while there isn't one.
    if (ov.canClaim) {
        Section("No Developer yet", "The Developer looks after the whole system and is the only one who can make other Developers. Until there is one, every admin can change every setting.") {
            TF(code.value, "Set-up code") { code.value = it }
            Button(
                onClick = {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The code is cleared only after rolesAct returns, which also disables the
                        // button until a new code is typed.
                        store.rolesAct(mapOf("action" to "claim", "code" to code.value))
                        code.value = ""
                    }
                },
                enabled = code.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Become Developer") }
        }
    }

    // Who's who, titled after your own role.
    Section(
        "Who can do what",
        "You are ${RolesOverview.roleName(ov.rankName)}. You can only give roles up to your own, and the last Developer can't be removed.",
    ) {
        // Each grant shows the user name above its role name, followed by "at" company and "at"
        // laundry, with null parts dropped. For example, a grant with no company and laundry L
        // reads as the role name then "at L".
        ov.grants.forEach { g ->
            val parts = listOfNotNull(
                RolesOverview.roleName(g.roleRank),
                g.company?.let { "at $it" },
                g.laundry?.let { "at $it" },
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(g.userName, color = colors.label, fontSize = 15.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                    Text(parts.joinToString(" "), color = colors.secondary, fontSize = 13.sp)
                }
                // Only roles you may give can be taken back.
                if (ov.canGrant.contains(g.roleName)) {
                    // This only stores the grant in revoking; no request is sent from here.
                    TextButton(onClick = { revoking.value = g }) {
                        Text("Remove", color = colors.red)
                    }
                }
            }
        }
        val canGrant = ov.canGrant
        if (canGrant.isEmpty()) {
            Text("You can manage users and your laundry's settings but not give roles out.",
                color = colors.secondary, fontSize = 13.sp)
        }
    }

    // Give a role.
    val canGrant = ov.canGrant
    if (canGrant.isNotEmpty()) {
        // With no chip picked yet, the last entry in canGrant is preselected, and both the chips
        // and the grant request use this g.
        val g = role.value ?: canGrant.last()
        // Each scope option pairs an id with a display label, and a role missing from ov.scopes
        // gets no laundry picker. For example, with options (a, …) and (b, …), a stored scope of c
        // falls back to a. With no options, scopeId is sent as null.
        val scopeOptions = ov.scopes[g] ?: emptyList()
        // A chosen scope only counts while it's still offered for this role.
        val selectedScope = scope.value?.takeIf { s -> scopeOptions.any { it.first == s } }
            ?: scopeOptions.firstOrNull()?.first
        Section("Give a role", "You'll be asked to confirm it's you. Every change is in the activity log below.") {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a chip also clears scope, so the new role starts on its own first
                // laundry.
                canGrant.forEach { r ->
                    FilterChip(selected = g == r, onClick = { role.value = r; scope.value = null },
                        label = { Text(RolesOverview.roleName(r), fontSize = 12.sp) },
                        modifier = Modifier.weight(1f))
                }
            }
            // Which laundry.
            if (scopeOptions.isNotEmpty()) {
                // The dropdown shows the label of the selected id but stores the picked option's
                // id.
                LRDropdown("Laundry", scopeOptions.find { it.first == selectedScope }?.second, scopeOptions, { it.second }) { scope.value = it.first }
            }

            // Who gets it.
            Button({ pickPerson.value = true }, modifier = Modifier.fillMaxWidth()) {
                // person pairs an id with a name; only the name is shown, and the id goes out as
                // userId.
                Text(person.value?.second ?: "Choose the person", color = if (person.value != null) colors.label else colors.secondary)
            }

            Button(
                onClick = {
                    CoroutineScope(Dispatchers.Main).launch {
                        // This sends the role, person id and scope id currently shown. Role, scope
                        // and person stay set afterwards, so the form keeps its choices.
                        store.rolesAct(mapOf(
                            "action" to "grant", "role" to g,
                            "userId" to person.value?.first, "scopeId" to selectedScope,
                        ))
                    }
                },
                enabled = person.value != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Give role") }
        }
    }

    // Audit trail.
    val log = ov.log
    if (log.isNotEmpty()) {
        Section("Activity") {
            log.forEach { a ->
                Text(buildString {
                    // Falls back to the email when the name is empty and adds the target's role
                    // only when there is one. It ends with the action and time, joined by middle
                    // dots.
                    append(a.name.ifEmpty { a.email })
                    if (a.theirRoleName.isNotEmpty()) append(" → ${a.theirRoleName}")
                    append(" · ${a.act} · ${a.at}")
                }, color = colors.secondary, fontSize = 12.sp)
            }
        }
    }
}
}

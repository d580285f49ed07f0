/*
 * Draws the floor's members directory and the person sheet opened from it. MembersScreen keeps the
 * search text, the grouping choice and the opened member, and hands them to MembersScreenBody.
 * MembersScreenBody reads store.members and store.membersError, filters the members by the search
 * text, and shows them either under group headers or in one grid. Tapping a tile sets openMember,
 * which makes MembersScreen draw PersonSheet over the list until the sheet's dismiss clears it.
 * The list loads once on entry and again whenever Refreshable calls its refresh action.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.data.MembersList
import com.welrovio.laundryroom.store.AppStore

/**
 * The floor's members directory: loads the list on entry and on a pull, and opens a person's sheet
 * on a tap.
 */
@Composable
fun MembersScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    // These three states are kept here rather than in the body so that PersonSheet, drawn outside
    // Refreshable, can read openMember.
    val query = remember { mutableStateOf("") }
    val byGroup = remember { mutableStateOf(true) }
    val openMember = remember { mutableStateOf<MemberCard?>(null) }
    // The key is Unit and never changes, so the load runs once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { store.loadMembers() }
    Refreshable(store, onRefresh = { store.loadMembers() }) {
        Box(Modifier.fillMaxSize()) {
            MembersScreenBody(backLabel, onBack, store, Laundry.colors, query, byGroup, openMember)
        }
    }
    // The sheet is drawn over the list; clearing openMember closes it.
    openMember.value?.let { m -> PersonSheet(store, m) { openMember.value = null } }
}

/** The member tiles, as many to a row as the width allows. */
@Composable
internal fun MemberGrid(store: AppStore, people: List<MemberCard>, onOpen: (MemberCard) -> Unit) {
    // BoxWithConstraints spans the full width and lets MemberGridContent read that width.
    BoxWithConstraints(Modifier.fillMaxWidth()) { MemberGridContent(people, store, onOpen) }
}

/** Member list with a local search and an optional grouping by member group. */
@Composable
internal fun BoxScope.MembersScreenBody(
    backLabel: String,
    onBack: () -> Unit,
    store: AppStore,
    colors: LaundryColors,
    query: MutableState<String>,
    byGroup: MutableState<Boolean>,
    openMember: MutableState<MemberCard?>
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BackRow(backLabel, onBack)
        val members = store.members
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle("Members", Modifier.weight(1f))
            // The count covers every member, not just those matching the search; for example, 1
            // gives "1 person" and 3 gives "3 people".
            if (members != null) {
                Text(
                    members.members.size.toString() + " " + if (members.members.size == 1) "person" else "people",
                    color = colors.secondary,
                    fontSize = 13.sp
                )
            }
        }

        // A null list means nothing has loaded yet, or the load failed.
        if (members == null) {
            // Shows the load error if there is one, otherwise a loading hint
            Text(
                store.membersError ?: "Loading…",
                color = if (store.membersError != null) colors.red else colors.secondary,
                fontSize = 15.sp
            )
            // Leaving the Column lambda here keeps the search field and the tiles off screen.
            return@Column
        }

        // A hidden list shows the list's own message if it has one, or the default text, and then
        // stops.
        if (members.hidden) {
            Text(
                members.message ?: "Only people on this floor see the member list.",
                color = colors.secondary,
                fontSize = 15.sp
            )
            return@Column
        }

        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
            },
            placeholder = { Text("Search name, study, or interest") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Without groups the chips are hidden, and the single-grid branch is taken even though
        // byGroup stays true.
        if (members.groups.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SmallChip("By group", byGroup.value) { byGroup.value = true }
                SmallChip("A–Z", !byGroup.value) { byGroup.value = false }
            }
        }

        // Blank input keeps everyone, and a name, nickname, study or interest containing the query
        // is kept; for example, "  Chem " becomes "chem" and matches a study of "Chemistry". Null
        // fields are skipped.
        val searchQuery = query.value.trim().lowercase()
        val shown = members.members.filter { m ->
            if (searchQuery.isEmpty()) true else
                (listOfNotNull(m.name, m.nickname, m.study) + m.interests).any { it.lowercase().contains(searchQuery) }
        }
        // This text also shows when the member list itself is empty.
        if (shown.isEmpty()) {
            Text("Nobody matches that.", color = colors.secondary, fontSize = 15.sp)
        } else if (byGroup.value && members.groups.isNotEmpty()) {
            // A group with a null id is appended last to collect the members whose groupId is
            // null.
            val grouped = members.groups + MembersList.Group(null, "Not in a group")
            for (g in grouped) {
                val children = shown.filter { m -> m.groupId == g.id }
                // Skipping empty groups means no header is drawn without tiles under it.
                if (children.isEmpty()) continue
                // Each group is keyed by its id, and the null group by -1, so Compose keeps each
                // group's slot as groups come and go with the search.
                key(g.id ?: -1) {
                    Text(
                        g.name.uppercase(),
                        color = colors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp, modifier = Modifier.padding(top = 6.dp))
                    MemberGrid(store, children) { openMember.value = it }
                }
            }
        } else {
            // This grid keeps the order of members.members.
            MemberGrid(store, shown) {
                openMember.value = it
            }
        }
    }
}

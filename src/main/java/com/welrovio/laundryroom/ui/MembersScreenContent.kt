/*
 * Draws the member directory screen from the store's member list: a back row, a title with a head
 * count, and then a loading or error line, a hidden-list notice, or a searchable member grid. The
 * store's members and membersError are read on each composition. The search text, the grouping
 * toggle and the selected card live in MutableState holders passed in by the caller, so they
 * outlast this object and each change recomposes the screen. Members are filtered by the query
 * first, then shown either split into group sections or in one grid.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.data.MembersList
import com.welrovio.laundryroom.store.AppStore

/**
 * Holds no state of its own; query, byGroup and open belong to the caller and are only read and
 * written here.
 */
internal class MembersScreenContent(
    private val backLabel: String,
    private val onBack: () -> Unit,
    private val store: AppStore,
    private val colors: LaundryColors,
    private val query: MutableState<String>,
    private val byGroup: MutableState<Boolean>,
    private val open: MutableState<MemberCard?>,
) {
    @Composable
    fun BoxScope.MembersScreenStructure() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BackRow(backLabel, onBack)
            val members = store.members
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle("Members", Modifier.weight(1f))
                if (members != null) {
                    // Picks the noun by exact count: 1 gives "1 person", while 0 or 3 give "0
                    // people" and "3 people".
                    val listCount = "${members.members.size} ${if (members.members.size == 1) "person" else "people"}"
                    Text(listCount, fontSize = 13.sp, color = colors.secondary)
                }
            }
            // A null list means the list is not yet loaded or failed to load; membersError, when
            // set, replaces "Loading…" and turns the text red.
            if (members == null) {
                Text(
                    store.membersError ?: "Loading…",
                    fontSize = 15.sp,
                    color = if (store.membersError != null) colors.red else colors.secondary,
                )
            } else if (members.hidden) {
                Text(
                    members.message ?: "Only people on this floor see the member list.",
                    fontSize = 15.sp,
                    color = colors.secondary,
                )
            } else {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = { Text("Search") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (members.groups.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both chips share one Boolean, so selecting one always deselects the
                        // other; they appear only when the list has groups.
                        SmallChip("By group", byGroup.value) { byGroup.value = true }
                        SmallChip("A–Z", !byGroup.value) { byGroup.value = false }
                    }
                }
                // Trimmed and lowercased once per composition, so "  Ana " matches a name
                // containing "ana", and a blank query shows everyone.
                val q = query.value.trim().lowercase()
                // A member matches when any of name, nickname, study or interests contains the query.
                fun MemberCard.match() =
                    q.isEmpty() ||
                        ((listOfNotNull(name, nickname, study) + interests).any { it.lowercase().contains(q) })
                // Filtering happens before grouping, so group sections with no matching members
                // are skipped below.
                val shown = members.members.filter { it.match() }
                if (shown.isEmpty()) {
                    Text("Nobody matches that.", fontSize = 15.sp, color = colors.secondary)
                } else if (byGroup.value && members.groups.isNotEmpty()) {
                    // Adds a catch-all section with a null id that collects members whose groupId
                    // is null. In this mode, only members whose groupId is null or equals a listed
                    // group's id are shown.
                    val groups = members.groups + MembersList.Group(null, "Not in a group")
                    for (g in groups) {
                        val inGroup = shown.filter { it.groupId == g.id }
                        if (inGroup.isEmpty()) continue
                        // Keys each section by its group id so its composition stays tied to that
                        // group when the sections shift; -1 stands in for the catch-all's null id.
                        key(g.id ?: -1) {
                            Text(
                                g.name.uppercase(),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.6.sp,
                                color = colors.secondary,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                            // Tapping a card stores it in open, the caller's selected-card holder.
                            MemberGrid(store, inGroup) { open.value = it }
                        }
                    }
                } else {
                    MemberGrid(store, shown) { open.value = it }
                }
            }
        }
    }
}

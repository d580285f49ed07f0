/*
 * Splits the members into rows of equal width and gives each tile an equal weight, wiring each tap
 * to onOpen with that tile's member.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.store.AppStore

/** Lays out member tiles, keyed by member id, in rows of 4 when at least 600dp wide, otherwise 2. */
@Suppress("LongParameterList")
@Composable
fun BoxWithConstraintsScope.MemberGridContent(
    people: List<MemberCard>,
    store: AppStore,
    onOpen: (MemberCard) -> Unit
) {
    val cols = if (maxWidth >= 600.dp) 4 else 2
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked leaves the last row short when the count does not divide evenly, and an empty
        // list draws no rows.
        people.chunked(cols).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { member ->
                    androidx.compose.runtime.key(member.id) {
                        MemberTile(store, member, Modifier.weight(1f)) { onOpen(member) }
                    }
                }
                // Weighted spacers fill the missing slots so a short last row keeps full-size
                // tiles. For example, 5 members at 400dp gives cols 2, rows of 2, 2 and 1, and one
                // spacer stops the lone tile from stretching across the width.
                repeat(cols - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

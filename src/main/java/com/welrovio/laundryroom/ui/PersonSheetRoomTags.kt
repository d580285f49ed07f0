/*
 * Adds colored tags for a member card to a flow row, in a fixed order: admin, pending floor
 * status, group, then room, which is skipped when card.me is set.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.MemberCard

private class PersonSheetRoomTags(
    private val card: MemberCard,
    private val colors: LaundryColors,
) {
    @Composable
    fun FlowRowScope.Content() {
        if (card.admin) {
            Tag("Admin", colors.blue)
        }
        // Only the exact string "pending" shows this tag.
        if (card.floorStatus == "pending") {
            Tag("Pending", colors.amber)
        }
        card.group?.let { Tag(it, colors.secondary) }
        if (!card.me) {
            card.room?.let { Tag("Room $it", colors.secondary) }
        }
    }
}

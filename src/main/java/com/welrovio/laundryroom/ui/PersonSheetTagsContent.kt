/*
 * Adds a card's tags to a flow row in a fixed order: Admin, Pending, group, then room, with each
 * one shown only when its condition holds.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.MemberCard

internal class PersonSheetTagsContent(
    private val card: MemberCard,
    private val colors: LaundryColors,
) {
    @Composable
    fun FlowRowScope.Content() {
        if (card.admin) Tag("Admin", colors.blue)
        if (card.floorStatus == "pending") Tag("Pending", colors.amber)
        card.group?.let { Tag(it, colors.secondary) }
        // The room tag is left out when card.me is true, even if a room is set.
        if (!card.me) card.room?.let { Tag("Room $it", colors.secondary) }
    }
}

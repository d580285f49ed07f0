/*
 * Renders the scrollable body of a member's person sheet inside the caller's column, showing
 * avatar, name, optional nickname, status, tags, bio, info lines and contacts from one MemberCard.
 * Tag and contact chips come from PersonSheetTagsContent and PersonSheetContactsContent, whose
 * Content is run inside a FlowRow so the chips wrap. A non-null previewLabel puts the sheet in
 * preview mode: the label appears as a tag at the top, and the report button is hidden. The report
 * button only calls onMenu.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.store.AppStore

// ─── Person sheet ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.PersonSheetContent(
    previewLabel: String?,
    store: AppStore,
    card: MemberCard,
    colors: LaundryColors,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    onMenu: () -> Unit,
) {
    // verticalScroll lets a long card scroll within the sheet, and the two padding calls add up to
    // 20dp on the sides plus 28dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (previewLabel != null) Tag(previewLabel, colors.blue)
        AvatarView(store, card.avatar, 96.dp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // When birthdayToday is true, a cake emoji is appended to the name, so "Ana" becomes
            // "Ana 🎂".
            Text(
                text = card.name + if (card.birthdayToday) " 🎂" else "",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = colors.ink,
            )
            if (card.verified) VerifiedBadge(18.dp)
        }
        card.nickname?.let {
            Text(it, fontSize = 15.sp, color = colors.secondary)
        }
        card.status?.let {
            Text(it.line, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = colors.ink)
        }

        // FlowRow wraps chips onto further rows when they don't fit the width, keeping 6dp between
        // them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            with(PersonSheetTagsContent(card, colors)) { Content() }
        }

        card.bio?.let {
            Text(
                it,
                fontSize = 16.sp,
                color = colors.ink,
                textAlign = TextAlign.Center,
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            card.study?.let { InfoLine("Studies", it) }
            // Empty lists skip their line entirely. Languages ["en", "de"] give "en, de", and
            // interests are joined with " · " instead.
            if (card.langs.isNotEmpty()) InfoLine("Languages", card.langs.joinToString(", "))
            if (card.interests.isNotEmpty()) InfoLine("Interests", card.interests.joinToString(" · "))
            card.birthday?.let { InfoLine("Birthday", it) }
        }

        if (card.contacts.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { with(PersonSheetContactsContent(card, uriHandler)) { Content() } }
        }

        // The fallback line appears only when the card has nothing more and no nickname. The
        // member's own card and previews get neutral wording, while others get "They haven't
        // shared more."
        if (!card.hasMore && card.nickname == null) {
            val sub = when {
                card.me -> "Nothing else is shown."
                previewLabel != null -> "Nothing else is shown."
                else -> "They haven't shared more."
            }
            Text(sub, fontSize = 14.sp, color = colors.secondary)
        }

        // The button is hidden in preview, on the member's own card, for members already blocked,
        // and when the store is an observer.
        if (previewLabel == null && !card.me && !card.blocked && !store.isObserver) {
            OutlinePillButton(
                text = "Report or block…",
                onClick = onMenu,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

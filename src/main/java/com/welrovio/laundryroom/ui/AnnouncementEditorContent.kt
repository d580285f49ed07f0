/*
 * Lays out the body of the announcement editor as one scrolling column. It shows a title, a text
 * field with a length limit and a live preview, pickers for the tag, the show-until time and the
 * start time, a set of toggles, and the action buttons. Every editable value lives in a
 * MutableState holder passed in by the caller, and the chips, fields and toggles write straight
 * into those holders. The derived values trimmed and chosenTag are fixed vals, so they reflect the
 * state when this object was built. The primary button passes all of these values to save, along
 * with onDismiss.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.data.Announcement
import com.welrovio.laundryroom.store.AppStore

// The announcement editor sheet: text, tag, show-until, start, pin/guests/notify toggles,
// and a save/cancel row.
private class AnnouncementEditorContent(
    private val isEdit: Boolean,
    private val original: Announcement?,
    private val colors: LaundryColors,
    private val trimmed: String,
    private val overview: AdminOverview,
    private val tags: List<String>?,
    private val knowsGuests: Boolean,
    private val text: MutableState<String>,
    private val tag: MutableState<String>,
    private val custom: MutableState<String>,
    private val until: MutableState<String>,
    private val untilDay: MutableState<String?>,
    private val pickDay: MutableState<Boolean>,
    private val startsLocal: MutableState<String?>,
    private val pickStartDay: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val guests: MutableState<Boolean>,
    private val notify: MutableState<Boolean>,
    private val mode: EditorMode,
    private val chosenTag: String,
    private val store: AppStore,
    private val onDismiss: () -> Unit,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a Column's
     * content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // Body — scrolls as a whole and keeps clear of the navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // isEdit is checked first. A non-null original without isEdit means an existing
            // announcement is being posted again.
            Text(
                when {
                    isEdit -> "Edit announcement"
                    original != null -> "Post it again"
                    else -> "New announcement"
                },
                color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )

            // The error flag and the button's enabled check both measure trimmed, not text.value.
            // For example, with announceMax at 200, a 201-character trimmed string turns the field
            // red and also disables the save button below.
            OutlinedTextField(
                value = text.value, onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Say something to the room") },
                supportingText = { AnnouncementEditorSupportingText(trimmed, overview) },
                isError = trimmed.length > overview.announceMax,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = 3, maxLines = 10,
            )

            // The preview is hidden while trimmed is empty. Otherwise it renders the same string
            // that would be saved.
            if (trimmed.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Preview", color = colors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    MarkdownText(trimmed, fontSize = 14.sp)
                }
            }

            // Tag — one of the given tags, or a custom one.
            if (tags != null) {
                // A null tags list hides the whole tag picker, but save still receives tags and
                // chosenTag unchanged.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Tag", color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    FlowRow(
                        Modifier.selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        TagChips(
                            tags,
                            tag = tag,
                        )
                    }
                    // The custom tag field appears only while tag holds exactly this sentinel
                    // string, which starts with a NUL character.
                    if (tag.value == "\u0000custom") {
                        // An edit that would push the text past 32 characters is dropped whole
                        // rather than truncated. A long paste therefore leaves custom as it was.
                        OutlinedTextField(
                            value = custom.value, onValueChange = { if (it.length <= 32) custom.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Type a short tag") }, singleLine = true,
                        )
                        FlowRow(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The hints share the custom holder with the field above, so both work
                            // on the same value.
                            CustomTagHints(colors, custom)
                        }
                    }
                }
            }

            // Show until
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Show until", color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                FlowRow(
                    Modifier.selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The three holders are passed together. While until is "date", the save
                    // button stays disabled until untilDay is non-null.
                    UntilChips(until, untilDay, pickDay)
                }
            }

            // Starts — optionally scheduled.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Starts", color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                FlowRow(
                    Modifier.selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    StartChips(startsLocal, pickStartDay)
                }
                // A non-null startsLocal means the post is scheduled, and this note explains the
                // delayed visibility and notification.
                if (startsLocal.value != null) {
                    Text(
                        "It stays hidden until then. The notification goes out when it starts.",
                        color = colors.secondary, fontSize = 12.sp,
                    )
                }
            }

            ToggleRow(
                "Pin to the top", "Pinned announcements stay above the others.",
                pinned.value, { pinned.value = it },
            )

            // The guest toggle is shown only when knowsGuests is true. The guests holder is still
            // passed to save either way.
            if (knowsGuests) ToggleRow(
                "Guests can see it",
                "People from other floors who use the facilities here. Some tags " +
                    "(set in Settings › Floors) always show to them.",
                guests.value, { guests.value = it },
            )

            // The notify toggle is offered only when the overview allows announcement
            // notifications. Its wording depends on whether this is an edit.
            if (overview.canNotifyAnnounce) {
                ToggleRow(
                    if (isEdit) "Notify everyone again" else "Notify everyone",
                    if (isEdit) "Leave off for small fixes." else "Sends a notification when it's posted.",
                    notify.value, { notify.value = it },
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The button is enabled only when four conditions hold: trimmed is non-empty,
                // trimmed is no longer than announceMax, the store is not busy, and a day has been
                // picked if until is "date". For example, until set to "date" with untilDay still
                // null keeps it disabled.
                PillButton(
                    if (isEdit) "Save" else "Post",
                    {
                        // save receives the state holders themselves rather than their current
                        // values, so it reads pinned, until, notify and the others as they stand
                        // when the button is pressed.
                        save(
                            isEdit = isEdit,
                            mode = mode,
                            trimmed = trimmed,
                            overview = overview,
                            tags = tags,
                            chosenTag = chosenTag,
                            knowsGuests = knowsGuests,
                            store = store,
                            pinned = pinned,
                            until = until,
                            untilDay = untilDay,
                            startsLocal = startsLocal,
                            notify = notify,
                            guests = guests,
                            onDismiss = onDismiss,
                        )
                    },
                    enabled = trimmed.isNotEmpty() && trimmed.length <= overview.announceMax &&
                        !store.isBusy &&
                        (until.value != "date" || untilDay.value != null),
                )
                // Cancel only calls onDismiss and does not reset any of the state holders.
                OutlinePillButton("Cancel", onDismiss)
            }
        }
    }
}

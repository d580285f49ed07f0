/*
 * Draws the form for creating or changing a floor event, using MutableState holders passed in by
 * the caller, so the caller owns every field's value. Each input writes straight to its holder,
 * and most are limited by the caps on list. The date and time buttons only set pickDate or
 * pickTime, so some other code has to show the pickers. Add or Save turns the current values into
 * a patch map and runs saveEventAndDismiss on store.launch with onDismiss. Whether event is null
 * picks the heading, the button label, whether the visibility section shows and whether an id is
 * sent.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.EventsList
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// The body of the event editor sheet.
internal class EventEditorContent(
    private val event: FloorEvent?,
    private val colors: LaundryColors,
    private val list: EventsList,
    private val store: AppStore,
    private val poster: PosterChoice,
    private val draft: FloorEvent.Draft?,
    private val needsApproval: Boolean,
    private val title: MutableState<String>,
    private val emoji: MutableState<String>,
    private val date: MutableState<String>,
    private val pickDate: MutableState<Boolean>,
    private val time: MutableState<String>,
    private val pickTime: MutableState<String?>,
    private val end: MutableState<String>,
    private val place: MutableState<String>,
    private val details: MutableState<String>,
    private val kind: MutableState<String>,
    private val url: MutableState<String>,
    private val capacity: MutableState<String>,
    private val visibility: MutableState<String>,
    private val notifyHousing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) {
    /**
     * As an operator, an instance is called like a function, for example content(scope), and it
     * composes the whole form at that point.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // The column scrolls vertically so a long form still fits, and the navigation-bar padding
        // keeps the last buttons clear of the system bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp).padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (event == null) "New event" else "Change the event",
                color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // An edit that would pass list.maxTitle is dropped, not cut short. For example, with a
            // cap of 40 and 38 characters typed, a 5-character paste would make 43 characters, so
            // the field keeps its 38.
            OutlinedTextField(
                title.value,
                { if (it.length <= list.maxTitle) title.value = it },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Title") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
            )

            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only one emoji is chosen at a time, because all of them share the single emoji
                // holder. The tile whose string equals emoji.value gets the blueSoft background,
                // and key(e) ties each tile's composition to its emoji string.
                for (e in EventTexts.EMOJIS) {
                    key(e) {
                        Box(
                            Modifier.size(42.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (emoji.value == e) colors.blueSoft else Color.Transparent)
                                .clickable(role = Role.RadioButton) { emoji.value = e },
                            contentAlignment = Alignment.Center,
                        ) { Text(e, fontSize = 22.sp) }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These buttons do not open pickers here. pickTime holds "start" or "end", which
                // says which time the outside picker should fill in.
                OutlinePillButton(date.value, { pickDate.value = true })
                OutlinePillButton("Starts ${time.value}", { pickTime.value = "start" })
                OutlinePillButton(
                    if (end.value.isEmpty()) "End time" else "Ends ${end.value}",
                    { pickTime.value = "end" },
                )
                // The clear mark appears only while an end time is set. Setting end back to ""
                // makes the label read "End time" again, and the patch then sends "end" as an
                // empty string.
                if (end.value.isNotEmpty()) {
                    Text(
                        "×", Modifier.clickable(role = Role.Button) { end.value = "" }.padding(4.dp),
                        color = colors.secondary, fontSize = 20.sp,
                    )
                }
            }

            OutlinedTextField(
                place.value,
                { if (it.length <= list.maxPlace) place.value = it },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Place") },
                singleLine = true,
            )

            // If the place is blank after trimming, null is passed. The cover colours are passed
            // only when the draft's palette is null or empty, and for a new event they are null
            // anyway.
            if (list.posters) {
                // Seed the picker with the saved cover's colours unless the draft has its own palette.
                PosterPicker(
                    store, "event", poster, emoji.value, title.value,
                    place.value.trim().ifEmpty { null }, date.value,
                    if (draft?.palette.isNullOrEmpty()) event?.cover?.colors else null,
                )
            }

            // The same reject-if-too-long rule applies here, using list.maxDetails, and the box
            // shows at least three lines.
            OutlinedTextField(
                details.value,
                { if (it.length <= list.maxDetails) details.value = it },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Details") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = false, minLines = 3,
            )

            Text("When people tap it", color = colors.secondary, fontSize = 13.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip strings "info", "signup" and "link" go into the patch unchanged as
                // "kind", and they decide which extra field appears below.
                ChoiceChip(
                    "Info", selected = kind.value == "info", onClick = { kind.value = "info" },
                    contentDescription = "Nothing, just information", modifier = Modifier.weight(1f),
                )
                ChoiceChip(
                    "Sign up", selected = kind.value == "signup", onClick = { kind.value = "signup" },
                    contentDescription = "Sign up", modifier = Modifier.weight(1f),
                )
                ChoiceChip(
                    "Link", selected = kind.value == "link", onClick = { kind.value = "link" },
                    contentDescription = "Open a link", modifier = Modifier.weight(1f),
                )
            }

            if (kind.value == "link") {
                // Unlike the other text fields, the link is cut to its first 300 characters
                // instead of the whole edit being rejected.
                OutlinedTextField(
                    url.value, { url.value = it.take(300) }, Modifier.fillMaxWidth(),
                    placeholder = { Text("https://") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true,
                )
            }
            if (kind.value == "signup") {
                // Only digits are accepted, at most three of them, so the value is empty or a
                // number from 0 to 999. This means the toInt call in the save handler always gets
                // a numeric string.
                OutlinedTextField(
                    capacity.value,
                    { if (it.all(Char::isDigit) && it.length <= 3) capacity.value = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("Places") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                )
                Text(
                    "When it's full, people can join a waiting list. If someone drops out, the first person waiting gets the place and a notification.",
                    color = colors.secondary, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }

            // Visibility can only be chosen for a new event. When an event is changed, no
            // visibility keys are sent.
            if (event == null) {
                VisibilityPicker(store, visibility.value, { visibility.value = it })
                if (visibility.value == "housing") {
                    // When the floor admin's notifyLock is on, the toggle shows as checked and
                    // disabled, but notifyHousing itself is left unchanged. That is why the save
                    // handler checks the lock again.
                    val locked = store.state?.visibility?.notifyLock == true
                    ToggleRow(
                        if (locked) "Tell floor members (required by the floor admin)" else "Tell floor members",
                        null,
                        checked = locked || notifyHousing.value,
                        onCheckedChange = { notifyHousing.value = it }, enabled = !locked,
                    )
                }
            }

            if (needsApproval) {
                Text(
                    "An admin approves it before everyone sees it.",
                    color = colors.secondary, fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The button needs a non-blank title and a store that is not busy, so it cannot
                // start a second save while one is running.
                PillButton(
                    if (event == null) "Add" else "Save",
                    enabled = title.value.isNotBlank() && !store.isBusy,
                    onClick = {
                        val patch: Map<String, Any?> = buildMap {
                            // Title, place and details are trimmed. Emoji, kind, date, time and
                            // end are sent exactly as held.
                            put("title", title.value.trim())
                            put("emoji", emoji.value)
                            put("place", place.value.trim())
                            put("details", details.value.trim())
                            put("kind", kind.value)
                            put("date", date.value)
                            put("time", time.value)
                            put("end", end.value)
                            // The URL is sent only for the link kind. If the kind is switched
                            // away, the typed URL stays in its holder but is left out of the
                            // patch.
                            if (kind.value == "link") put("url", url.value.trim())
                            // If the capacity is empty, the key is left out. Otherwise it is sent
                            // as a number, so "012" becomes 12.
                            if (kind.value == "signup" && capacity.value.isNotEmpty())
                                put("capacity", capacity.value.toInt())
                            // The id is added only when an existing event is being changed.
                            event?.let { put("id", it.id) }
                            if (list.posters) {
                                // The cover id and palette come from the current poster choice.
                                // They are sent only when the list supports posters.
                                put("cover", poster.id)
                                put("palette", poster.palette)
                            }
                            // The "floor" visibility sends neither key. For example, "housing"
                            // with the toggle off and notifyLock on sends notifyHousing as true.
                            if (event == null && visibility.value != "floor") {
                                put("visibility", visibility.value)
                                put("notifyHousing", notifyHousing.value || store.state?.visibility?.notifyLock == true)
                            }
                        }
                        // The sheet stays open while the save runs, and closes only when the server
                        // took it.
                        store.launch { saveEventAndDismiss(store, patch, onDismiss) }
                    },
                )
                // Cancel calls onDismiss directly and builds no patch, so nothing is saved.
                OutlinePillButton("Cancel", onDismiss)
            }
        }
    }
}

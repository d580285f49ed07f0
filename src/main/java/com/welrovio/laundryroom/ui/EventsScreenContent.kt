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
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

/** Events tab body: back row and header, intro, the segment chips, then

 *  the event posters. */

@Composable

internal fun BoxScope.EventsScreenContent(

    store: AppStore,

    onBack: () -> Unit,

    backLabel: String,

    addEvent: () -> Unit,

    openId: MutableState<Int?>,

    segment: MutableState<String>,

    colors: LaundryColors,

) {

    Column(

        Modifier.fillMaxSize().verticalScroll(rememberScrollState())

            .padding(horizontal = 16.dp).padding(bottom = 24.dp),

        verticalArrangement = Arrangement.spacedBy(14.dp),

    ) {

        BackRow(backLabel, onBack)

        // Read once into a local so the null check below smart-casts it; a property on store could
        // not be smart-cast.
        val list = store.eventsList

        // The header reads "Events"; the add-event icon sits top-right.

        Row(verticalAlignment = Alignment.CenterVertically) {

            ScreenTitle("Events", Modifier.weight(1f))

            // The add icon stays hidden both while the list is loading and when it is muted.
            if (list != null && !list.muted) {

                IconButton(onClick = addEvent) { EventsAddIcon(colors) }

            }

        }

        if (list == null) {

            // Show the load error if there is one, else keep loading.

            if (store.eventsError != null) {

                Text(store.eventsError ?: "", color = colors.red, fontSize = 14.sp)

            } else {

                Text("Loading…", color = colors.secondary, fontSize = 15.sp)

            }

            // Column is inline, so this return leaves EventsScreenContent itself, and nothing
            // below renders until the list arrives.
            return

        }

        Text(EventTexts.intro(list), color = colors.secondary, fontSize = 14.sp,

            lineHeight = 19.sp)

        // An add button right on the main page, not just the header icon.

        if (!list.muted) {

            // This uses the same addEvent callback as the header icon, so both entry points behave
            // the same.
            PillButton("📅 Add an event", addEvent, Modifier.fillMaxWidth(), outlined = true)

        }

        // A segmented control: everything coming up, just the events

        // this person has signed up for, or past events.

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),

            verticalAlignment = Alignment.Top) {

            // The segment holds "upcoming", "mine" or "past"; any other value falls to the else
            // branch and shows the full list.
            ChoiceChip("Coming up", segment.value == "upcoming",

                "Coming up", Modifier.weight(1f)) { segment.value = "upcoming" }

            ChoiceChip("Signed up", segment.value == "mine",

                "Signed up", Modifier.weight(1f)) { segment.value = "mine" }

            // The Past chip only shows when the list allows posters.

            if (list.posters) {

                ChoiceChip("Past", segment.value == "past",

                    "Past events", Modifier.weight(1f)) { segment.value = "past" }

            }

        }

        // Filter locally, from the data already loaded.

        val shown: List<FloorEvent>? = when (segment.value) {

            "mine" -> list.events.filter { it.me != null || it.mine }

            // The fetched archive; null while it's still loading, which

            // the "Loading…" branch below handles.

            "past" -> store.eventsPast?.events

            else -> list.events

        }

        // Only the "past" segment can be null here, while the archive has not arrived yet.
        if (shown == null) {

            Text("Loading…", color = colors.secondary, fontSize = 15.sp)

        } else if (shown.isEmpty()) {

            Column(

                Modifier.fillMaxWidth().padding(vertical = 24.dp),

                horizontalAlignment = Alignment.CenterHorizontally,

            ) {

                Text("📅", fontSize = 40.sp)

                Text(

                    when {

                        // The segment checks come first, so the add-first prompt appears only for
                        // the full list, and only when list.canAdd is true.
                        segment.value == "past" ->

                            "No past events in the last six months."

                        segment.value == "mine" -> "You haven't signed up for anything yet."

                        list.canAdd -> "Nothing planned yet. Add the first event!"

                        else -> "Events show up here when someone adds one."

                    },

                    color = colors.secondary, fontSize = 15.sp,

                )

            }

        } else {

            PosterWall(shown, { it.id }) { event -> EventsPosterCell(store, event, openId) }

        }

    }

}

/*
 * Renders the events screen body as one scrolling column that follows the store's events state: a
 * loaded EventsList shows an intro, optional add controls, segment chips and the events, an error
 * string shows in red, and anything else shows a loading line. The caller owns two MutableState
 * values: segment chooses which events are listed, and openId is handed on to the poster content.
 * Both add entry points call the same addEvent callback and appear only when the list is not
 * muted.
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
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.EventsList
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// Scrollable content of the events screen, shown inside the refreshable box.
@Composable
internal fun BoxScope.EventsScreenBoxContent(
    backLabel: String,
    onBack: () -> Unit,
    store: AppStore,
    colors: LaundryColors,
    addEvent: () -> Unit,
    segment: MutableState<String>,
    openId: MutableState<Int?>,
) {
    // Padding comes after verticalScroll in the chain, so it is applied to the scrolled content
    // and moves with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BackRow(backLabel = backLabel, onBack = onBack)

        // Read once into a local so the title row and the when block below see the same value; the
        // null check then smart-casts it for both.
        val eventsList: EventsList? = store.eventsList

        // Title row: "Events" + plus button when allowed.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle("Events", Modifier.weight(1f))
            // The plus button needs a loaded list because muted is a property of that list; with
            // no list yet, no add control is shown anywhere.
            if (eventsList != null && !eventsList.muted) {
                IconButton(onClick = addEvent) {
                    EventsScreenAddIcon(colors = colors)()
                }
            }
        }

        when {
            // A loaded list wins over eventsError: if both are set, the error text is never shown.
            eventsList != null -> {
                Text(EventTexts.intro(eventsList), color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp)

                if (!eventsList.muted) {
                    PillButton(
                        label = "📅 Add an event",
                        onClick = addEvent,
                        modifier = Modifier.fillMaxWidth(),
                        filled = true,
                    )
                }

                // Every chip has weight 1f, so two chips split the row in halves and three split
                // it in thirds when the Past chip is present.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // remember(segment) keeps the same click lambda across recompositions as long
                    // as the same state object is passed in.
                    ChoiceChip(
                        text = "Coming up",
                        selected = segment.value == "upcoming",
                        accessibilityLabel = "Coming up",
                        modifier = Modifier.weight(1f),
                        onClick = remember(segment) { { segment.value = "upcoming" } },
                    )
                    ChoiceChip(
                        text = "Signed up",
                        selected = segment.value == "mine",
                        accessibilityLabel = "Signed up",
                        modifier = Modifier.weight(1f),
                        onClick = remember(segment) { { segment.value = "mine" } },
                    )
                    // Only the posters flag decides whether the Past chip is offered.
                    if (eventsList.posters) {
                        ChoiceChip(
                            text = "Past",
                            selected = segment.value == "past",
                            accessibilityLabel = "Past events",
                            modifier = Modifier.weight(1f),
                            onClick = remember(segment) { { segment.value = "past" } },
                        )
                    }
                }

                // For "mine", only events with a non-null me or mine set to true are kept. For
                // example, 5 events with 2 such entries show 2 posters. "past" reads
                // store.eventsPast, which stays null until loaded. Any other value, including
                // "upcoming", shows the full list.
                val shown: List<FloorEvent>? = when (segment.value) {
                    "mine" -> eventsList.events.filter { it.me != null || it.mine }
                    "past" -> store.eventsPast?.events
                    else -> eventsList.events
                }

                // Only the "past" branch can yield null here, so this loading line applies to past
                // events, not to the main list.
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
                                // The message is chosen by checking the segment first and canAdd
                                // last, so an empty "upcoming" list alone depends on permission to
                                // add.
                                segment.value == "past" -> "No past events in the last six months."
                                segment.value == "mine" -> "You haven't signed up for anything yet."
                                eventsList.canAdd -> "Nothing planned yet. Add the first event!"
                                else -> "Events show up here when someone adds one."
                            },
                            color = colors.secondary,
                            fontSize = 15.sp,
                        )
                    }
                } else {
                    // Keying posters by id keeps each item's state tied to its event when the list
                    // changes or the segment switches.
                    PosterWall(
                        events = shown,
                        key = { it.id },
                        content = EventsScreenPosterContent(store, openId),
                    )
                }
            }

            store.eventsError != null -> {
                // The property is read again here, so the elvis supplies a String without relying
                // on a smart cast of store.eventsError.
                Text(store.eventsError ?: "", color = colors.red, fontSize = 14.sp)
            }

            else ->
                Text("Loading…", color = colors.secondary, fontSize = 15.sp)
        }
    }
}

/*
 * Builds the floor landing page as a stack of summary cards, one per feature, each of which opens
 * its feature when tapped. The stack order comes from the saved home layout, with hidden card ids
 * removed, and each id is matched to a card builder. Several cards change shape in observer mode:
 * they are left out, or they turn into a prompt to log in. A local editing flag, toggled by the
 * button below the stack, controls whether the arrange dialog is open.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.FloorTexts
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HomeLayout
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FloorPage

// The landing page. Each section is a live peek at something in the app: the machines,
// cleaning, events, hacks and posts. Tapping a card opens that whole feature.
// People can reorder the cards or hide ones they never use.

@Composable
private fun FloorCards(store: AppStore, state: LaundryState) {
  // Ticker so the laundry card's wording stays current.
  val now = rememberNow()

  // Whether the arrange dialog is open.
  val (editing, setEditing) = remember { mutableStateOf(false) }

  // The page is user-arrangeable: cards come in the saved order, then anything hidden is dropped.
  val hidden = state.home?.hidden.orEmpty()
  // When state.home is null, the hidden set is empty, so every card in the ordered list stays.
  val order = HomeLayout.ordered(state.home).filter { it !in hidden }

  // key(cardId) ties each card's remembered values, such as its click lambdas, to its id rather
  // than its position, so reordering moves that state with the card. An id that no branch of the
  // when matches renders nothing.
  order.forEach { cardId -> key(cardId) {
    when (cardId) {

      // LAUNDRY ROOM. A summary of the machines.
      "laundry" -> {
        // The summary returns a pair that is split into the subtitle text and the attention flag.
        // It is recomputed whenever now ticks.
        val (laundrySubtitle, laundryAttention) = FloorTexts.laundrySummary(state.machines, now)
        FloorCard(
          title = "Laundry room",
          subtitle = laundrySubtitle,
          attention = laundryAttention,
          onClick = remember(store) { { store.openLaundry() } },
          icon = { EmojiIcon("🧺") },
        )
      }

      // POSTS. A peek at the newest note, with a way to read and write the full board.
      // Observers get a prompt to log in instead.
      "posts" -> if (state.messageBoardOn) {
        // With the message board turned off, the posts card is not shown at all; observers see
        // only the login prompt, which leaves observer mode on tap.
        if (store.isObserver()) FloorCard(
          title = "Posts",
          subtitle = "Log in to read and write posts",
          onClick = remember(store) { { store.leaveObserver() } },
          icon = { EmojiIcon("📝") },
        ) else {
          // Takes the first entry of the board's post list. When the board or its list is null or
          // empty, the teaser is null.
          val latest = store.messageBoard?.posts?.firstOrNull()
          FloorCard(
            title = "Posts",
            subtitle = "Notes, questions and complaints for the floor",
            teaser = latest?.let(FloorTexts::latestPost),
            linkOut = true,
            onClick = remember(store) { { store.setFloorPage(FloorPage.Posts) } },
            icon = { EmojiIcon("📝") },
          )
        }
      }

      // CLEANING TEAM. Flagged when the next turn is this week.
      "cleaning" -> if (!store.isObserver()) state.cleaning?.let { c ->
        FloorCard(
          title = "Cleaning team",
          subtitle = c.subtitle,
          attention = c.next?.thisWeek == true,
          teaser = c.peek,
          onClick = remember(store) { { store.setFloorPage(FloorPage.Cleaning) } },
          icon = { EmojiIcon("🧹") },
        )
      }

      // EVENTS. A horizontal strip of posters, so you can scroll a few at a glance. Tapping
      // one opens that event. With nothing coming up, the card falls back to a single text row.
      "events" -> {
        val peek = state.events?.list.orEmpty()
        // The poster strip needs at least one event and a non-observer. Otherwise the code drops
        // to the single-line card, and if state.events is null no events card shows. The "All"
        // label prefers the total count; with a null count and three posters it reads "All 3 ›".
        if (peek.isNotEmpty() && !store.isObserver()) {
          PosterRow(
            label = "Events",
            more = "All ${state.events?.count ?: peek.size} ›",
            onMore = remember(store) { { store.setFloorPage(FloorPage.Events) } },
            count = peek.size,
          ) { i, cardW ->
            val ev = peek[i]
            PosterView(
              store = store,
              cover = ev.cover,
              emoji = ev.emoji,
              title = ev.title,
              sub = ev.sub,
              day = ev.day,
              corner = ev.corner,
              modifier = Modifier.width(cardW),
              onClick = remember(store, ev) { {
                // One click records the event id, then switches to the Events page, in that order.
                // Keying remember on ev rebuilds the lambda when the event changes.
                store.setPendingEvent(ev.id)
                store.setFloorPage(FloorPage.Events)
              } },
              a11yLabel = "${ev.title}, ${ev.`when`}",
            )
          }
        } else state.events?.let { ev ->
          // Nothing upcoming (or it's observer mode): a single-line card.
          val nextEvent = ev.next
          // The subtitle depends on observer mode. The teaser joins the translated time and the
          // place with " · ", skipping a null place.
          FloorCard(
            title = "Events",
            subtitle = EventTexts.floorSubtitle(ev, store.isObserver()),
            teaser = nextEvent?.let { listOfNotNull(it.`when`.tr(), it.place).joinToString(" · ") },
            linkOut = true,
            onClick = remember(store) { {
              // isObserver is checked at click time, so the same card either leaves observer mode
              // or opens the Events page.
              when {
                store.isObserver() -> store.leaveObserver()
                else -> store.setFloorPage(FloorPage.Events)
              }
            } },
            icon = { EmojiIcon(nextEvent?.emoji ?: "📅") },
          )
        }
      }

      // INCIDENTS. The incidents summary, and the most recent one.
      "incidents" -> if (!store.isObserver()) state.incidents?.let { inc ->
        val (sub, anyOpen) = inc.subtitle
        // inc.subtitle is a pair of the subtitle text and whether any incident is open; the second
        // value drives the attention flag.
        FloorCard(
          title = "Incidents",
          subtitle = sub,
          attention = anyOpen,
          teaser = inc.latest?.let { it.emoji + " " + it.title },
          linkOut = true,
          onClick = remember(store) { { store.setFloorPage(FloorPage.Incidents) } },
          icon = { EmojiIcon("🧾") },
        )
      }

      // HACKS. A peek at the life hacks. Tap one to open it, or "All" for everything.
      "hacks" -> {
        val peek = state.hacks?.list.orEmpty()
        // Unlike events, the hacks strip shows in observer mode too; only an empty or missing list
        // switches to the text card.
        if (peek.isNotEmpty()) {
          PosterRow(
            label = "Life hacks",
            more = "All ${state.hacks?.count ?: peek.size} ›",
            onMore = remember(store) { { store.setFloorPage(FloorPage.Hacks(HackFilter.All)) } },
            count = peek.size,
          ) { i, cardW ->
            val hk = peek[i]
            PosterView(
              store = store,
              cover = hk.cover,
              emoji = hk.icon,
              title = hk.title,
              sub = if (hk.today) "Today's hack" else null,
              modifier = Modifier.width(cardW),
              onClick = remember(store, hk) { {
                // The hack id is recorded first, then the Hacks page opens with the All filter,
                // the same page the "All" link opens.
                store.setPendingHack(hk.id)
                store.setFloorPage(FloorPage.Hacks(HackFilter.All))
              } },
              a11yLabel = hk.title,
            )
          }
        } else state.hacks?.let { hk ->
          val todayHack = hk.today
          // Without a hack for today, the subtitle falls back to the count, for example 12 gives
          // "12 hacks for the laundry room, kitchen and cleaning". The teaser is then null and the
          // icon is the default.
          FloorCard(
            title = "Life hacks",
            subtitle = todayHack?.let { "Today: ${it.title}" }
              ?: "${hk.count} hacks for the laundry room, kitchen and cleaning",
            teaser = hk.today?.text,
            onClick = remember(store) { { store.setFloorPage(FloorPage.Hacks(HackFilter.All)) } },
            icon = { EmojiIcon(hk.today?.icon ?: "💡") },
          )
        }
      }

      // MEMBERS. Hidden in observer mode.
      "members" -> if (!store.isObserver()) MembersCard(store, state)
    }
  }}

  // "Arrange the page": your own order or which cards you hide. The button sits just below the stack.
  if (!store.isObserver() && state.home != null) {
    // The button is offered only to non-observers and only when a saved home layout exists,
    // because the dialog edits that layout.
    Text(
      "↕ Edit the floor page",
      modifier = Modifier.fillMaxWidth()
        .clickable(role = Role.Button) { setEditing(true) }
        .padding(vertical = 8.dp),
      color = Laundry.colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
    )
  }
  // The dialog also needs state.home; if home is null while editing is true, nothing shows. The
  // dismiss callback clears the flag, and the admin status is passed in.
  if (editing) state.home?.let { home ->
    ArrangeHomeDialog(store, home, store.isAdmin()) { setEditing(false) }
  }
}

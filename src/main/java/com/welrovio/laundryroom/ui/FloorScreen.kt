/*
 * The floor home page and the shared building blocks of the floor screens. FloorScreen draws the
 * floor's sections on one refreshable page: the floor detail replaces it while a floor page is
 * selected, and the staff home screen replaces it for staff with a home set. FloorCards builds the
 * stack of summary cards, one per feature, in the order of the saved home layout; several cards
 * change shape in observer mode. FloorCard lays out a fixed-width icon slot, a title with an
 * optional subtitle and teaser, an optional pill badge and, when tappable, a trailing chevron
 * inside a GlassCard. FloorPageColumn hands its content to Refreshable together with the AppStore
 * and a suspend refresh callback. Colours come from Laundry.colors throughout.
 */
package com.welrovio.laundryroom.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.FloorTexts
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HomeLayout
import com.welrovio.laundryroom.data.HousingNotice
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FloorPage

@Composable
fun FloorCard(
    title: String,
    subtitle: String = "",
    highlighted: Boolean = false,
    attention: Boolean = false,
    teaser: String? = null,
    linkOut: Boolean = false,
    badge: String? = null,
    badgeMuted: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val colors = Laundry.colors
    // Only clickable cards get the button role and click handling
    val clickModifier = if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    GlassCard(
        Modifier
            .fillMaxWidth()
            .then(clickModifier),
        radius = 22.dp,
        padding = 16.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon slot is always 34dp wide, so titles line up across stacked cards whatever
            // glyph each icon draws.
            Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) { icon() }
            // Weight 1 takes all leftover row width, which pushes the badge and chevron to the
            // trailing edge.
            Column(modifier = Modifier.Companion.weight(1f)) {
                Text(
                    title,
                    color = if (highlighted) colors.green else colors.ink,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
                // An empty subtitle skips both the spacer and the text, so a title-only card has
                // no stray 3dp gap.
                if (subtitle.isNotEmpty()) {
                    Spacer(Modifier.height(3.dp))
                    // With attention the subtitle, which carries the card's status, turns green.
                    Text(subtitle, color = if (attention) colors.green else colors.secondary, fontSize = 14.sp)
                }
                // The teaser quotes the feature's latest item as it is, in at most two lines.
                if (teaser != null) {
                    Spacer(Modifier.height(3.dp))
                    RawText(teaser, color = colors.secondary, fontSize = 13.sp, lineHeight = 17.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            if (badge != null) {
                // One colour serves twice: full strength for the badge text and 16% alpha for its
                // background, so muted and green badges stay matched.
                val badgeColor = if (badgeMuted) colors.secondary else colors.green
                Box(
                    Modifier
                        .background(badgeColor.copy(alpha = 0.16f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // Uppercasing happens here, so callers may pass the badge in any case.
                    Text(
                        badge.uppercase(), color = badgeColor, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
                    )
                }
            }
            // The chevron uses the same null check as the click modifier, so a tap hint never
            // appears on an inert card. A card that opens a page of its own (linkOut) gets a
            // blue chevron.
            if (onClick != null) {
                Text("›", color = if (linkOut) colors.blue else colors.secondary, fontSize = 24.sp)
            }
        }
    }
}

@Composable
fun EmojiIcon(emoji: String) {
    Text(emoji, fontSize = 26.sp, textAlign = TextAlign.Center)
}

@Composable
fun BackRow(label: String, onBack: () -> Unit) {
    val colors = Laundry.colors
    TextButton(onClick = onBack, modifier = Modifier.padding(top = 6.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            null,
            tint = colors.blue,
        )
        Text(label, color = colors.blue, fontSize = 15.sp)
    }
}

@Composable
fun OfflineLine(store: AppStore) {
    // Returning early composes nothing while online, so the row takes up no space.
    if (!store.isOffline) return
    val colors = Laundry.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.secondary,
        )
        Text("Offline. Showing the last known state.", color = colors.secondary, fontSize = 13.sp)
    }
}

@Composable
fun FloorPageColumn(
    store: AppStore,
    onRefresh: suspend () -> Unit,
    content: @Composable () -> Unit,
) {
    Refreshable(store = store, onRefresh = onRefresh) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            content()
        }
    }
}

/**
 * "My Floor" — the floor's sections on one refreshable page. Opens the floor detail instead while a floor
 * page is selected, and the staff home screen for staff whose home is set.
 */
@Composable
fun FloorScreen(store: AppStore, owner: Boolean = false) {
    // Passing owner = true skips the detail redirect, so the plain page shows even while floorPage
    // is set.
    if (!owner && store.floorPage != null) {
        FloorDetail(store, false)
        return
    }
    // Staff with a home go to the staff home screen instead of the floor page.
    if (store.state?.staff?.home == true) {
        StaffHomeScreen(store, null)
        return
    }
    // Keyed on postsShown, so it runs again when posts are toggled. The null check means the board
    // is fetched once per board rather than on every recomposition.
    LaunchedEffect(store.postsShown) {
        if (store.postsShown && store.messageBoard == null) store.loadBoard()
    }
    // Content appears only once StateGate supplies a LaundryState, and pull-to-refresh goes
    // through refreshFloorPage.
    StateGate(store) { laundryState ->
        FloorPageColumn(store, onRefresh = { refreshFloorPage(store) }) {
            floorPageContent(laundryState, store)
        }
    }
}

/** The floor home's body inside the page column. */
@Composable
private fun floorPageContent(state: LaundryState, store: AppStore) = RoomsScreenContent(store, state)

/** Pull-to-refresh of the floor page: the state, then the board while posts are shown. */
private suspend fun refreshFloorPage(store: AppStore) {
    store.refresh()
    if (store.postsShown) store.loadBoard()
}

/** Shown in place of an action while the floor's rooms are still being set up. Always closeable. */
@Composable
private fun SetupPendingDialog(onDismiss: () -> Unit) {
    // Tapping outside and pressing OK both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Still setting up") },
        text = { Text("We're finishing setting up this floor's rooms. Give it a few minutes, then try this again.") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
    )
}

/** The "New post" / "New event" pair; each is offered only when it's available. */
@Composable
fun QuickActions(store: AppStore, state: LaundryState) {
    val canPost = store.postsShown
    // Observers never get the event button, whatever the events block allows.
    val canAdd = !store.isObserver && state.events?.canAdd == true
    if (!canPost && !canAdd) return
    // Each shown button has weight 1, so a lone button fills the row and a pair splits it evenly.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canPost) {
            OutlinePillButton("✏️ New post", onClick = { store.newPost() }, modifier = Modifier.weight(1f))
        }
        if (canAdd) {
            OutlinePillButton("📅 New event", onClick = { store.newEvent() }, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        color = Laundry.colors.secondary,
    )
}

/**
 * Parameters are joined with "&", so url must already carry a query. With owner, observer and
 * token "a b", the result ends "&owner=1&staff=a%20b". A null or empty token adds no staff
 * parameter.
 */
private fun staffUrl(url: String, accessToken: String?, isOwner: Boolean, observer: Boolean): String {
    val withOwner = if (isOwner) "$url&owner=1" else url
    return if (observer && !accessToken.isNullOrEmpty()) {
        "$withOwner&staff=${Uri.encode(accessToken)}"
    } else withOwner
}

// A tappable glass card that shows a note group's title, a preview of its
// latest body, and an arrow.
@Composable
fun GroupCard(group: NoteGroup, notes: List<InboxItem>, onClick: () -> Unit) {
    val c = Laundry.colors
    GlassCard(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
        tint = c.blue.copy(alpha = 0.10f),
        padding = 20.dp,
    ) {
        // Top alignment keeps both icons level with the title line when the body wraps to a second
        // line.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.Notifications, null, tint = c.blue)
            // Weight 1 gives the text all width left by the icons, keeping the arrow at the
            // trailing edge.
            Column(Modifier.weight(1f)) {
                // A single note shows its own title; otherwise the count goes to group.title, so
                // three notes pass 3.
                val title = if (notes.size == 1) notes[0].title else group.title(notes.size)
                Text(title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Notes must be non-empty, since last() throws on an empty list.
                Text(notes.last().body, color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.secondary)
        }
    }
}

/** One inbox note as a card; OK dismisses it. */
@Composable
fun InboxCard(item: InboxItem, onDismiss: () -> Unit) {
    val c = Laundry.colors
    GlassCard(Modifier.fillMaxWidth(), tint = c.blue.copy(alpha = 0.10f), spacing = 4.dp) {
        Text(item.title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (item.body.isNotEmpty()) Text(item.body, color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp)
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("OK", color = c.blue) }
    }
}

/** A notice from the Housing Office to the residents: its title, text, sender and time; marked read once shown. */
@Composable
fun HousingNoticeCard(store: AppStore, notice: HousingNotice) {
    val c = Laundry.colors
    // Shown is read: the server counts it for the staff who sent it.
    LaunchedEffect(notice.id) { housingNoticeRead(store, notice) }
    GlassCard(Modifier.fillMaxWidth(), tint = c.amber.copy(alpha = 0.12f), spacing = 4.dp) {
        Text("🏢 ${notice.title}", color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        RawText(notice.text, color = c.ink, fontSize = 14.sp, lineHeight = 19.sp)
        RawText(listOfNotNull(notice.by, notice.at).joinToString(" · "), color = c.secondary, fontSize = 12.sp)
    }
}

// The landing page. Each section is a live peek at something in the app: the machines,
// cleaning, events, hacks and posts. Tapping a card opens that whole feature.
// People can reorder the cards or hide ones they never use.

@Composable
fun FloorCards(store: AppStore, state: LaundryState) {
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
        if (store.isObserver) FloorCard(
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
            onClick = remember(store) { { store.floorPage = FloorPage.Posts } },
            icon = { EmojiIcon("📝") },
          )
        }
      }

      // CLEANING TEAM. Flagged when the next turn is this week.
      "cleaning" -> if (!store.isObserver) state.cleaning?.let { c ->
        FloorCard(
          title = "Cleaning team",
          subtitle = c.subtitle,
          attention = c.next?.thisWeek == true,
          teaser = c.peek,
          onClick = remember(store) { { store.floorPage = FloorPage.Cleaning } },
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
        if (peek.isNotEmpty() && !store.isObserver) {
          PosterRow(
            title = "Events",
            moreLabel = "All ${state.events?.count ?: peek.size} ›",
            onMore = remember(store) { { store.floorPage = FloorPage.Events } },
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
                store.pendingEvent = ev.id
                store.floorPage = FloorPage.Events
              } },
              accessibilityLabel = "${ev.title}, ${ev.`when`}",
            )
          }
        } else state.events?.let { ev ->
          // Nothing upcoming (or it's observer mode): a single-line card.
          val nextEvent = ev.next
          // The subtitle depends on observer mode. The teaser joins the translated time and the
          // place with " · ", skipping a null place.
          FloorCard(
            title = "Events",
            subtitle = EventTexts.floorSubtitle(ev, store.isObserver),
            teaser = nextEvent?.let { listOfNotNull(tr(it.`when`), it.place).joinToString(" · ") },
            linkOut = true,
            onClick = remember(store) { {
              // isObserver is checked at click time, so the same card either leaves observer mode
              // or opens the Events page.
              when {
                store.isObserver -> store.leaveObserver()
                else -> store.floorPage = FloorPage.Events
              }
            } },
            icon = { EmojiIcon(nextEvent?.emoji ?: "📅") },
          )
        }
      }

      // INCIDENTS. The incidents summary, and the most recent one.
      "incidents" -> if (!store.isObserver) state.incidents?.let { inc ->
        val (sub, anyOpen) = inc.subtitle
        // inc.subtitle is a pair of the subtitle text and whether any incident is open; the second
        // value drives the attention flag.
        FloorCard(
          title = "Incidents",
          subtitle = sub,
          attention = anyOpen,
          teaser = inc.latest?.let { it.emoji + " " + it.title },
          linkOut = true,
          onClick = remember(store) { { store.floorPage = FloorPage.Incidents } },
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
            title = "Life hacks",
            moreLabel = "All ${state.hacks?.count ?: peek.size} ›",
            onMore = remember(store) { { store.floorPage = FloorPage.Hacks(HackFilter.All) } },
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
                store.pendingHack = hk.id
                store.floorPage = FloorPage.Hacks(HackFilter.All)
              } },
              accessibilityLabel = hk.title,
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
            onClick = remember(store) { { store.floorPage = FloorPage.Hacks(HackFilter.All) } },
            icon = { EmojiIcon(hk.today?.icon ?: "💡") },
          )
        }
      }

      // MEMBERS. Hidden in observer mode.
      "members" -> if (!store.isObserver) MembersCard(store, state)
    }
  }}

  // "Arrange the page": your own order or which cards you hide. The button sits just below the stack.
  if (!store.isObserver && state.home != null) {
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
    ArrangeHomeDialog(store, home, store.isAdmin) { setEditing(false) }
  }
}

/** The Arrange-mode modal for the floor page — render order, and which features are
 *  hidden. Saving or resetting closes the dialog before the change is launched. */
@Composable
private fun ArrangeHomeDialog(
    store: AppStore,
    layout: HomeLayout,
    creative: Boolean,
    onDismiss: () -> Unit,
) {
    // The rows come from HomeLayout.ordered, and the hidden keys are copied into a set for
    // membership checks.
    val order = HomeLayout.ordered(layout)
    val hidden = layout.hidden.toSet()
    // The label lambda is rebuilt only when layout changes, so the dialog gets a stable function
    // between recompositions.
    val label = remember(layout) { { k: String -> layout.label(k) } }
    EditHomeDialog(
        title = "Edit the floor page",
        order = order, hidden = hidden, label = label,
        // Reset only means something if the owner set a layout (or one was ever hidden).
        mine = layout.mine || layout.hidden.isNotEmpty(),
        resetLabel = "Back to the floor's default",
        adminDefault = if (creative) { order ->
            onDismiss()
            // Making the order everyone's default is offered only when creative is true;
            // otherwise adminDefault is null.
            store.launch { saveHomeOrderForEveryone(store, order) }
        } else null,
        onDismiss = onDismiss,
        onSave = { newOrder, newHidden ->
            onDismiss()
            store.launch { saveHomeLayout(store, newOrder, newHidden) }
        },
        onReset = {
            onDismiss()
            store.launch { resetHomeLayout(store) }
        },
    )
}

/*
 * Renders the floor's message board: a screen composable that owns all form, dialog and scroll
 * state, and a card for each post. BoardScreen remembers the draft text, anonymity, visibility,
 * highlighted id, the open post or reply dialog step and each post's laid-out position, then hands
 * every holder to BoardScreenRefresh for the body. PostDialogs, ReplyDialogs and the unmute
 * confirmation are drawn over the body from that same state. Its effects load the board and mark
 * post notes seen on entry, consume the one-shot composePost flag, and consume pendingPost once
 * the post's position has been recorded. PostCard shows one post with its tags, visibility lines
 * and replies.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import com.welrovio.laundryroom.data.NoteGroup
import kotlinx.coroutines.delay
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.data.MessageBoardTexts
import com.welrovio.laundryroom.store.AppStore

// Accessors for the state that BoardScreen remembers.

internal fun readText(state: MutableState<String>): String = state.value

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readQuery(state: MutableState<String>): String = state.value

private fun MutableState<PostStep?>.getStep(): PostStep? = value

private fun MutableState<ReplyStep?>.getReplyStep(): ReplyStep? = value

private fun MutableState<Boolean>.getPending(): Boolean = value

internal fun setPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readCount(state: MutableState<Int?>): Int? = state.value


/**
 * Lays out one post in a GlassCard; when highlight is true the border uses the same 20dp radius as
 * the card, so the outline follows its corners.
 */
@Composable
internal fun PostCard(
    store: AppStore,
    p: BoardPost,
    canReply: Boolean,
    replyMax: Int,
    canAnon: Boolean,
    highlight: Boolean,
    onMenu: () -> Unit,
    onReplyMenu: (BoardReply) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Laundry.colors
    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (highlight) Modifier.border(
                    2.dp,
                    c.blue,
                    RoundedCornerShape(20.dp),
                ) else Modifier,
            ),
        padding = 14.dp,
        radius = 20.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar: an anonymous post shows a mask icon on the pane colour, any other post shows
            // its initial on blueSoft.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (p.anon) c.pane else c.blueSoft),
                contentAlignment = Alignment.Center,
            ) {
                if (p.anon) {
                    Icon(
                        painter = painterResource(R.drawable.ic_mask),
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = c.secondary,
                    )
                } else {
                    Text(
                        p.initial,
                        color = c.blue,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        p.who,
                        color = c.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The "You" tag appears only on the member's own named posts; their own
                    // anonymous posts get the private "Only you know this is yours" tag further
                    // down instead.
                    if (p.mine && !p.anon) Tag(text = "You", color = c.blue)
                }
                Text(p.at, color = c.secondary, fontSize = 12.sp)
            }
            // Remembered per card, so opening the share dialog on one post leaves the others
            // closed; the dialog's dismiss callback sets it back to false.
            var sharing by remember { mutableStateOf(false) }
            IconButton(onClick = { sharing = true }, modifier = Modifier.size(36.dp)) { PostCardShareIcon(c) }
            if (sharing) {
                SharePosterDialog(store, PosterSpec("posts", p.id, p.text, "Post", null, quote = p.text)) { sharing = false }
            }
            IconButton(onClick = onMenu, modifier = Modifier.size(36.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_ellipsis),
                    tint = c.secondary,
                    modifier = Modifier.size(18.dp).rotate(90f),
                    contentDescription = "More",
                )
            }
        }

        RawText(
            text = p.text,
            modifier = Modifier.padding(top = 8.dp),
            color = c.ink,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )

        // Status tag
        val tag = buildList {
            // Tags are collected in a fixed order: status line in amber, then the private
            // authorship note, then the reveal tag. The reveal colour follows its status, for
            // example "agreed" gives good, "pending" gives amber and any other status gives
            // secondary; a null label from revealTag adds nothing.
            p.statusLine?.let { add(it to c.amber) }
            if (p.mine && p.anon) add("Only you know this is yours" to c.secondary)
            p.reveal?.let {
                MessageBoardTexts.revealTag(it)?.let { label ->
                    add(
                        label to when (it.status) {
                            "agreed" -> c.good
                            "pending" -> c.amber
                            else -> c.secondary
                        },
                    )
                }
            }
        }
        // The column is emitted only when at least one tag exists, so a post with no tags gets no
        // extra 10dp gap.
        if (tag.isNotEmpty()) {
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                tag.forEach { (text, color) -> Tag(text = text, color = color) }
            }
        }

        // Visibility readout
        Column(Modifier.padding(top = 6.dp)) { VisibilityLines(p.visibility, p.visibilityLog) }

        // Replies
        Replies(store, p, canReply, replyMax, canAnon, onReplyMenu)
    }
}

/**
 * The floor's board: the post form, the posts with their replies, and the dialogs a post's or a
 * reply's menu opens. It loads the board on entry and marks its notes seen; a post asked for from
 * elsewhere (a link or a note) is scrolled to and outlined, and a new post asked for focuses the
 * form.
 */
@Composable
fun BoardScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    val c = Laundry.colors
    // With no store state the screen draws nothing, and none of the state below is remembered yet.
    val state = store.state ?: return
    val scroll = rememberScrollState()
    val requester = remember { FocusRequester() }
    // Draft text, anonymity and visibility use rememberSaveable and survive recreation; the
    // highlight, dialog steps and positions below use plain remember and start empty again.
    val text = rememberSaveable { mutableStateOf("") }
    val anon = rememberSaveable { mutableStateOf(false) }
    val postVisibility = rememberSaveable { mutableStateOf("floor") }
    val flash = remember { mutableStateOf<Int?>(null) }
    val step = remember { mutableStateOf<PostStep?>(null) }
    val replyStep = remember { mutableStateOf<ReplyStep?>(null) }
    // Maps post id to its vertical offset; since it is a state map, recording a position changes
    // the key of the pending-post effect and restarts it.
    val positions = remember { mutableStateMapOf<Int, Float>() }
    val unmute = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition: the board is
    // loaded first, then post notes are marked seen.
    LaunchedEffect(Unit) {
        store.loadBoard()
        store.markSeen(NoteGroup.Posts)
    }
    LaunchedEffect(store.composePost) {
        // The flag is cleared before focus is requested, so each request focuses once; the restart
        // caused by the change to false returns here.
        if (!store.composePost) return@LaunchedEffect
        store.composePost = false
        // A muted member has no form to focus.
        if (store.messageBoard?.mutedUntil == null) requester.requestFocus()
    }
    // Waits until the post has been laid out, then scrolls to it and outlines it for a while.
    val pending = store.pendingPost
    // Example: pendingPost is 7 but positions has no entry for 7 yet, so the effect returns and
    // keeps the request; when layout records positions[7] = 1240f the key changes, the effect
    // reruns, clears the request, scrolls to 1240 and outlines post 7 for 2.5 seconds.
    LaunchedEffect(pending, positions[pending]) {
        val id = pending ?: return@LaunchedEffect
        // Without a loaded board the request is kept rather than reported as gone.
        val board = store.messageBoard ?: return@LaunchedEffect
        // A requested post missing from the loaded board is dropped with a message instead of
        // waiting forever for a position.
        if (board.posts.none { it.id == id }) {
            store.pendingPost = null
            store.show("That post is gone.", true)
            return@LaunchedEffect
        }
        val y = positions[id] ?: return@LaunchedEffect
        store.pendingPost = null
        scroll.animateScrollTo(y.toInt())
        flash.value = id
        delay(2_500)
        // Clears only if the outline still belongs to this post, so a newer highlight set during
        // the delay is left alone.
        if (flash.value == id) flash.value = null
    }

    BoardScreenRefresh(state, store, scroll, onBack, backLabel, c, requester, text, anon, postVisibility, flash, step, replyStep, positions, unmute)

    val isAdmin = store.messageBoard?.isAdmin == true
    // The admin flag also serves as canReveal here and canSafety below; a callback that passes
    // null removes the dialog, because let then draws nothing.
    step.value?.let { PostDialogs(store, it, isAdmin, { next -> step.value = next }, canReveal = isAdmin) }
    replyStep.value?.let { ReplyDialogs(store, it, isAdmin, { next -> replyStep.value = next }, canSafety = isAdmin) }
    // Confirming closes the dialog first, then runs the unmute through store.launch so it
    // continues outside this composition.
    if (unmute.value) {
        ConfirmDialog(
            title = MessageBoardTexts.UNMUTE_TITLE,
            message = MessageBoardTexts.UNMUTE_MESSAGE,
            confirmLabel = "Show them",
            onConfirm = {
                unmute.value = false
                store.launch { runBoardUnmuteAll(store) }
            },
            onDismiss = { unmute.value = false },
        )
    }
}

/*
 * Draws the message board screen as one scrolling column: an optional back row, title and intro,
 * pending reveal asks, either a muted notice or the post form, the setup hint and error text, the
 * post list, and an unmute link. All screen state comes in through the constructor as Compose
 * state holders. The class reads `flash`, passes the draft fields to the form, and only writes
 * `step`, `replyStep`, `unmute` and `positions` from callbacks. Board data comes from the store,
 * and the snapshot's settings are used until the board has loaded.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.MessageBoardTexts
import com.welrovio.laundryroom.store.AppStore

/**
 * `positions` maps each post id to that post's vertical offset, and `flash` holds the id of the
 * post to highlight. The whole class is rebuilt by its caller, so it holds no state of its own.
 */
internal class BoardScreenContent(
    private val scroll: ScrollState,
    private val onBack: (() -> Unit)?,
    private val backLabel: String,
    private val colors: LaundryColors,
    private val state: LaundryState,
    private val store: AppStore,
    private val requester: FocusRequester,
    private val text: MutableState<String>,
    private val anon: MutableState<Boolean>,
    private val postVisibility: MutableState<String>,
    private val flash: MutableState<Int?>,
    private val step: MutableState<PostStep?>,
    private val replyStep: MutableState<ReplyStep?>,
    private val positions: SnapshotStateMap<Int, Float>,
    private val unmute: MutableState<Boolean>,
) {
    /**
     * Has a BoxScope receiver, so it can only be called from inside a Box content lambda.
     */
    @Composable
    fun BoxScope.invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (onBack != null) BackRow(backLabel, onBack)
            ScreenTitle("Posts")
            Text(
                "Notes, questions and complaints for everyone here. Official " +
                "news is in the announcements on the home page.",
                color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp,
            )

            // Reveal asks are answered on this board.
            state.asks.filter { it.kind == "reveal" }.forEach { ask ->
                key(ask.id) { AskCard(store, ask) {} }
            }
            // A null board means nothing has been fetched yet. The fallbacks below and the list
            // branch further down both depend on this check.
            val board = store.messageBoard
            // Fall back to the snapshot's settings until the board has loaded.
            val canAnon = board?.anon ?: state.messageBoardAnon
            // Before the board loads, posts are capped at 500 characters.
            val maxLength = board?.max ?: 500
            val mutedUntil = board?.mutedUntil
            // A non-null `mutedUntil` replaces the whole post form with the notice. It also turns
            // off replies on every post through `repliesOn`.
            if (mutedUntil != null) {
                // Muted: show the notice instead of the post form.
                GlassCard(
                    tint = colors.amber.copy(alpha = 0.16f),
                    modifier = Modifier.fillMaxWidth(), padding = 20.dp,
                ) { MutedCaption(mutedUntil, colors) }
            } else {
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    padding = 16.dp,
                ) { BoardScreenColumnContent(requester, maxLength, text, canAnon, anon, colors, store, postVisibility, board) }
            }
            // Setup hint from the board, if any.
            board?.setup?.let {
                Text(it, color = colors.secondary, fontSize = 13.sp, lineHeight = 18.sp)
            }
            // Shown whether or not the board has loaded, so a failed first fetch still reports its
            // error.
            store.messageBoardError?.let {
                Text(it, color = colors.red, fontSize = 13.sp)
            }
            // With no board, no list or empty-state text is drawn. Only a loaded board with zero
            // posts shows the "Nothing here yet" message.
            if (board == null) {
                // Nothing fetched yet.
            } else if (board.posts.isEmpty()) {
                Text(
                    "Nothing here yet. Write the first post.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    textAlign = TextAlign.Center,
                    color = colors.secondary, fontSize = 15.sp,
                )
            } else {
                board.posts.forEach { p ->
                key(p.id) {
                    // Replies are offered only when all three hold: the board allows replies, the
                    // user is not muted, and the post has no status. For example, a post with any
                    // status gets no reply control even when `board.replies` is true.
                    val repliesOn = board.replies &&
                        board.mutedUntil == null && p.status == null
                    // Menu taps only record a `PostStep` or `ReplyStep` in the shared state.
                    // Whatever sheet or dialog follows is driven by whoever observes those
                    // holders.
                    PostCard(
                        store = store, p = p,
                        canReply = repliesOn,
                        replyMax = board.replyMax, canAnon = board.anon,
                        highlight = flash.value == p.id,
                        onMenu = { step.value = PostStep.Menu(p) },
                        onReplyMenu = { r -> replyStep.value = ReplyStep.Menu(r) },
                        // Remember each post's vertical offset for scrolling to it.
                        modifier = Modifier.onGloballyPositioned {
                            // The y value is relative to the post's parent layout. It is rewritten
                            // on every layout pass, so it stays current as posts above it change
                            // size.
                            positions[p.id] = it.positionInParent().y
                        },
                    )
                }
                }
            }
            // Link to unmute when some posters are muted.
            if (board != null && board.muted > 0) {
                // `remember` keeps the same lambda across recompositions. The tap only sets
                // `unmute` to true and leaves the follow-up to the observer.
                val onUnmuteTap = remember { { unmute.value = true } }
                Text(
                    MessageBoardTexts.unmute(board.muted),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(
                            role = Role.Button,
                            onClick = onUnmuteTap,
                        )
                        .padding(vertical = 8.dp),
                    color = colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

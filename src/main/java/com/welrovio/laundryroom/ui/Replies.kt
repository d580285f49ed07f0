/*
 * Renders the reply thread under one board post and an inline composer for adding to it. Replies
 * picks which of post.comments to show, draws each one with ReplyRow, and passes a row's options
 * tap back to the caller through onReply. Submitting a reply hands the post id, the text and the
 * anonymous flag to store.boardReply inside store.launch. The composer then closes at once,
 * without waiting for that call to finish. The expand flag, the composer flag, the draft and the
 * anonymity choice are all saved state, scoped to the post id.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.painterResource
import com.welrovio.laundryroom.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.data.MessageBoardTexts
import com.welrovio.laundryroom.store.AppStore

// Replies shows the replies under a post, collapsed to the last two when there are more
// than three, plus an inline "↩ Reply" composer when canReply is set.
@Composable
internal fun Replies(
    store: AppStore,
    post: BoardPost,
    canReply: Boolean,
    maxLength: Int,
    showAnonymous: Boolean,
    onReply: (BoardReply) -> Unit,
) {
    val colors = Laundry.colors
    // With no replies and no composer there is nothing to draw, so the function returns before any
    // saved state is created.
    if (post.comments.isEmpty() && !canReply) return
    // Collapse and composer state, keyed by post so it resets when the post changes.
    var expanded by rememberSaveable(post.id) { mutableStateOf(false) }
    var replying by rememberSaveable(post.id) { mutableStateOf(false) }
    var replyText by rememberSaveable(post.id) { mutableStateOf("") }
    var replyAnonymous by rememberSaveable(post.id) { mutableStateOf(false) }
    // With five comments and the list collapsed, takeLast(2) shows only the fourth and fifth. With
    // three or fewer, every reply shows, so exactly three is never collapsed.
    val replies = if (expanded || post.comments.size <= 3) {
        post.comments
    } else {
        post.comments.takeLast(2)
    }
    Column(
        modifier = Modifier.padding(start = 4.dp, top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The link appears only while some replies are hidden. Nothing in this function sets
        // expanded back to false, so once the thread is opened it stays open for that post.
        if (post.comments.size > replies.size) {
            Text(
                text = MessageBoardTexts.showAllReplies(post.comments.size),
                modifier = Modifier.clickable(role = Role.Button) { expanded = true },
                color = colors.blue,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Keying by reply id lets each row keep its identity when the list switches from the last
        // two replies to the full list. Tapping a row's options sends that reply to onReply.
        for (reply in replies) key(reply.id) { ReplyRow(reply) { onReply(reply) } }
        if (canReply) {
            if (!replying) {
                Text(
                    text = "↩ Reply",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button) { replying = true }
                        .padding(vertical = 4.dp),
                    color = colors.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { if (it.length <= maxLength) replyText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(if (post.mine) "Add to your post…" else "Write a reply…")
                    },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                if (showAnonymous) {
                    ToggleRow("Reply anonymously", null, replyAnonymous) { replyAnonymous = it }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "${replyText.length} / $maxLength",
                        modifier = Modifier.weight(1f),
                        color = colors.secondary,
                        fontSize = 12.sp,
                    )
                    // Cancel closes the composer and discards the draft, but it keeps the
                    // anonymity choice for the next time the composer opens.
                    TextButton(onClick = { replying = false; replyText = "" }) {
                        Text("Cancel", color = colors.secondary)
                    }
                    // The button stays disabled while the draft is empty or only whitespace, and
                    // while store.isBusy is true.
                    PillButton(
                        "Reply",
                        {
                            val text = replyText
                            // A true flag left over from earlier is not sent unless the toggle is
                            // currently shown.
                            val anon = showAnonymous && replyAnonymous
                            // The composer closes without waiting on this coroutine, and nothing
                            // here puts the draft back if boardReply does not succeed.
                            store.launch { store.boardReply(post.id, text, anon) }
                            // The draft is cleared once the reply has read it.
                            replyText = ""
                            replying = false
                        },
                        enabled = replyText.isNotBlank() && !store.isBusy,
                    )
                }
            }
        }
    }
}

// One reply in the thread: the author (a mask when anonymous), its tags and time, the text, and
// the reply's options.
@Composable
private fun ReplyRow(reply: BoardReply, onOptions: () -> Unit) {
    val colors = Laundry.colors
    Row(Modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The avatar is a 26dp circle. An anonymous reply shows the mask icon on the pane colour,
        // and any other reply shows its initial on the soft blue colour.
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(if (reply.anon) colors.pane else colors.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            if (reply.anon) Icon(painterResource(R.drawable.ic_mask), null, Modifier.size(15.dp), tint = colors.secondary)
            else Text(reply.initial, color = colors.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The weighted column takes all the width left over, which keeps the options button pinned
        // at the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(reply.who, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The Author tag takes precedence over You. You is also left off the user's own
                // anonymous replies, so those show no tag of this kind.
                if (reply.op) Tag("Author", colors.blue)
                else if (reply.mine && !reply.anon) Tag("You", colors.blue)
                Text(reply.at, color = colors.secondary, fontSize = 11.sp)
            }
            RawText(reply.text, color = colors.ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The button calls onOptions, which Replies wires to onReply with this row's reply.
        IconButton(onClick = onOptions, modifier = Modifier.size(28.dp)) { Icon(Icons.Filled.MoreVert, "Options for this reply", tint = colors.secondary, modifier = Modifier.size(18.dp)) }
    }
}

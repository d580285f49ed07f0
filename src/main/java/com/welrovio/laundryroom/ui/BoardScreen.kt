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
import androidx.compose.runtime.MutableState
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

// Clears the flag, then starts the store job.
private fun resetAndLaunch(store: AppStore, pending: MutableState<Boolean>) {
    // The pending flag is set false before the delete job is handed to the store.
    pending.value = false
    store.launch { store.deleteBoardPost() }
}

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
        cornerRadius = 20.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (p.anon) c.pane else c.blueSoft),
                contentAlignment = Alignment.Center,
            ) {
                // Anonymous posts show a mask on the pane background and never the author's
                // initial.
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
            // The weight fills the leftover width, which pushes the menu button to the end of the
            // row.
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
                    // Skipped for anonymous posts, so the name row never shows who wrote an
                    // anonymous post.
                    if (p.mine && !p.anon) Tag(text = "You", color = c.blue)
                }
                Text(p.at, color = c.secondary, fontSize = 12.sp)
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
            p.statusLine?.let { add(it to c.amber) }
            // Own anonymous posts get this private note instead of the "You" tag, which needs a
            // post that is both mine and not anonymous.
            if (p.mine && p.anon) add("Only you know this is yours" to c.secondary)
            p.reveal?.let {
                // A reveal adds a tag only when revealTag returns a label. "agreed" is shown in
                // good, "pending" in amber, and any other status in secondary.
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
        // When there are no tags, the column and its 10dp top padding are left out, so no empty
        // gap appears.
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

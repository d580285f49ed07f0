/*
 * Lays out one update as a card body: a secondary metadata line, a bold title, an optional body
 * text and a row of pill buttons. A "Read more" button appears only when the update has a link,
 * and opens that link through the UriHandler. A "Remove" button appears only when the list allows
 * posting. It does not delete anything; it only stores the update in state, and whoever watches
 * that state acts on it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.AppUpdate
import com.welrovio.laundryroom.data.UpdatesList

@Composable
fun ColumnScope.UpdateCardContent(
    update: AppUpdate,
    colors: LaundryColors,
    list: UpdatesList,
    handler: UriHandler,
    state: MutableState<AppUpdate?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Null parts are dropped before joining, so kind label "Fix", no version and at "Mon" give
        // "Fix · Mon".
        val meta = listOfNotNull(update.kindLabel, update.version, update.at).joinToString(" · ")
        Text(
            meta,
            fontSize = 13.sp,
            color = colors.secondary,
        )
        Text(
            update.title,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = colors.ink,
        )
        // The value is read into a local so the null check smart-casts it for Text.
        val body = update.body
        if (body != null) {
            Text(
                body,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                color = colors.ink,
            )
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val link = update.link
            if (link != null) {
                OutlinePillButton(
                    "Read more",
                    onClick =
                        remember(handler, link) {
                            {
                                // Any failure to open the link is swallowed, so a bad URI leaves
                                // the card as it is instead of crashing.
                                try {
                                    handler.openUri(link)
                                } catch (_: Throwable) {
                                }
                            }
                        },
                )
            }
            if (list.canPost) {
                OutlinePillButton(
                    "Remove",
                    onClick = remember(update) { { state.value = update } },
                )
            }
        }
    }
}

/*
 * Builds the compose form for a message-board post: a length-capped text field, a line with the
 * daily limit and a character count, an optional anonymity toggle with an explanation pane, a
 * visibility picker and a Post button. All form state lives in MutableState holders passed in by
 * the caller, so this function only reads them and writes user edits back into them. Pressing Post
 * hands the same holders, with store and canAnon, to postBoardMessage inside store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.MessageBoard
import com.welrovio.laundryroom.data.MessageBoardTexts
import com.welrovio.laundryroom.store.AppStore
import kotlin.text.isBlank

/**
 * The same max both gates edits and labels the counter, so with max 280 the counter can show at
 * most "280 / 280".
 */
@Composable
internal fun BoardScreenColumnContent(
    requester: FocusRequester,
    max: Int,
    textState: androidx.compose.runtime.MutableState<String>,
    canAnon: Boolean,
    anonState: androidx.compose.runtime.MutableState<Boolean>,
    colors: LaundryColors,
    store: AppStore,
    postVisibilityState: androidx.compose.runtime.MutableState<String>,
    board: com.welrovio.laundryroom.data.MessageBoard?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = textState.value,
            // Input longer than max is rejected rather than truncated.
            onValueChange = { v -> if (v.length <= max) textState.value = v },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            placeholder = { Text("What needs doing, loss, found, or a quick thank you?") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            minLines = 3
        )
        // SpaceBetween pins the counter to the right edge; when board is null the left text is an
        // empty string, so the counter keeps its place.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(board?.let { MessageBoardTexts.perDay(it.perDay) } ?: "", color = colors.secondary, fontSize = 12.sp)
            // String length counts UTF-16 code units, the same measure the field's limit uses, so
            // "Hi" shows "2 / 280".
            Text("${textState.value.length} / $max", color = colors.secondary, fontSize = 12.sp)
        }
        if (canAnon) {
            // Reading the value once keeps the toggle and the pane below in agreement within one
            // composition.
            val an = anonState.value
            ToggleRow("Post anonymously", "Others see “Anonymous” instead of your name.", an) { anonState.value = it }
            // The privacy explanation appears only while anonymity is switched on.
            if (an) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.pane)
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The description is null because the icon is decorative; the text beside it
                    // carries the meaning.
                    Icon(painter = painterResource(R.drawable.ic_lock), contentDescription = null, tint = colors.secondary, modifier = Modifier.size(18.dp))
                    Text(
                        "Residents won't see who wrote it. The server keeps an encrypted record. If an admin asks who wrote it, you decide: they only see your name if you agree.",
                        color = colors.secondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        // The picker shows the current value and writes the chosen one back into
        // postVisibilityState.
        VisibilityPicker(store, postVisibilityState.value, { postVisibilityState.value = it })
        // The button is enabled only when the text is not blank and store.isBusy is false, so
        // whitespace such as "   " keeps it disabled.
        PillButton(
            "Post",
            enabled = textState.value.isNotBlank() && !store.isBusy,
            modifier = Modifier.fillMaxWidth(),
            primary = true,
            onClick = {
                    // Posts the text as it is when the launched block runs; the form clears on success.
                    store.launch { postBoardMessage(store, canAnon, textState, anonState, postVisibilityState) }
                }
            )
    }
}

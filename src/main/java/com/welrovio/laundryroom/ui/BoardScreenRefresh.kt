/*
 * Builds the board screen. A refresh action that reloads the board through the store is handed to
 * Refreshable, and inside it the screen's shared state becomes a BoardScreenContent drawn in a
 * full-size Box. The MutableState and SnapshotStateMap parameters belong to the caller and are
 * passed straight through, so any change the content makes to them is seen by the caller too.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/** Wraps the board content in a pull-to-refresh. */
@Composable
internal fun BoardScreenRefresh(
    state: LaundryState,
    store: AppStore,
    scroll: ScrollState,
    onBack: (() -> Unit)?,
    backLabel: String,
    c: LaundryColors,
    focusRequester: FocusRequester,
    text: MutableState<String>,
    anon: MutableState<Boolean>,
    postVisibility: MutableState<String>,
    flash: MutableState<Int?>,
    step: MutableState<PostStep?>,
    replyStep: MutableState<ReplyStep?>,
    positions: SnapshotStateMap<Int, Float>,
    unmute: MutableState<Boolean>,
) {
    // remember keyed on store keeps the same suspend lambda across recompositions and builds a new
    // one only when a different store is passed.
    val onRefresh = remember(store) { suspend { refreshAndLoadBoard(store) } }
    Refreshable(store, onRefresh) {
        // All arguments are positional, so swapping same-typed ones like anon or unmute would
        // still compile.
        val content = BoardScreenContent(
            scroll,
            onBack,
            backLabel,
            c,
            state,
            store,
            focusRequester,
            text,
            anon,
            postVisibility,
            flash,
            step,
            replyStep,
            positions,
            unmute,
        )
        // with(content) makes the content the receiver, so invoke() is the content's own invoke,
        // drawn inside a Box that fills the available space.
        Box(Modifier.fillMaxSize()) { with(content) { invoke() } }
    }
}

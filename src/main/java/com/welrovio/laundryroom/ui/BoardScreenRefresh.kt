package com.welrovio.laundryroom.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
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
    photo: PhotoPick,
    anon: MutableState<Boolean>,
    shareOk: MutableState<Boolean>,
    noCapture: MutableState<Boolean>,
    postVisibility: MutableState<String>,
    flash: MutableState<Int>,
    step: MutableState<PostStep?>,
    replyStep: MutableState<ReplyStep?>,
    positions: SnapshotStateMap<Int, Float>,
    unmute: MutableState<Boolean>,
) {
    // Keyed on store, so Refreshable gets the same lambda across recompositions and a new one only
    // when the store changes.
    val onUnmute = remember(store) { suspend { runBoardUnmuteAll(store) } }
    Refreshable(store, onUnmute) {
        // All arguments are positional, so swapping same-typed ones like anon, shareOk, noCapture
        // or unmute would still compile.
        BoardScreenContent(
            scroll,
            onBack,
            backLabel,
            c,
            state,
            store,
            focusRequester,
            text,
            photo,
            anon,
            shareOk,
            noCapture,
            postVisibility,
            flash,
            step,
            replyStep,
            positions,
            unmute,
        )
    }
}

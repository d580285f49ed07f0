/*
 * Shows the board screen inside the Refreshable wrapper, with the store as its state. The screen's
 * shared mutable states come in at construction and are passed unchanged to BoardScreenContent on
 * each composition: draft text, anonymity, visibility, flash counter, post and reply steps,
 * positions and the unmute flag. Because the caller owns these states, they outlive the
 * short-lived content objects built here. The LaundryState is given on each call, so a new
 * snapshot reaches the content without rebuilding this object.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * The board content, wrapped in [Refreshable] so it can be pulled to refresh.
 */
class BoardScreenRefreshableContent(
    private val store: AppStore,
    private val scroll: ScrollState,
    private val onBack: () -> Unit,
    private val backLabel: String,
    private val colors: LaundryColors,
    private val focusRequester: FocusRequester,
    private val textState: MutableState<String>,
    private val anonState: MutableState<Boolean>,
    private val postVisibilityState: MutableState<String>,
    private val flashState: MutableState<Int>,
    private val stepState: MutableState<PostStep?>,
    private val replyStepState: MutableState<ReplyStep?>,
    private val positions: SnapshotStateMap<Int, Float>,
    private val unmuteState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(state: LaundryState) {
        // The refresh action is remembered per store, so recompositions reuse one instance and
        // only a different store creates a new one.
        val onRefresh = remember(store) { BoardScreenRefresh(store) }

        Refreshable(
            state = store,
            onRefresh = onRefresh,
        ) {
            // A new BoardScreenContent is built on every recomposition with the current state,
            // then run as the wrapper's body through its invoke.
            with(BoardScreenContent(
                scroll = scroll,
                onBack = onBack,
                backLabel = backLabel,
                colors = colors,
                state = state,
                store = store,
                focusRequester = focusRequester,
                textState = textState,
                anonState = anonState,
                postVisibilityState = postVisibilityState,
                flashState = flashState,
                stepState = stepState,
                replyStepState = replyStepState,
                positions = positions,
                unmuteState = unmuteState,
            )) { invoke() }
        }
    }
}

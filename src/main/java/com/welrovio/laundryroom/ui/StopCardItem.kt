package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.Surrounding

/** A transit stop as a card, with a limit of 12 when showing all, else 3. */
@Composable
internal fun LazyItemScope.StopCardItem(
    items: List<Any>,
    showAll: MutableState<Boolean>,
    index: Int,
) {
    // Throws unless the element at index is a Surrounding.Stop.
    val stop = items[index] as Surrounding.Stop
    // Reading showAll.value here recomposes the card when it is toggled.
    StopCard(stop, if (showAll.value) 12 else 3)
}

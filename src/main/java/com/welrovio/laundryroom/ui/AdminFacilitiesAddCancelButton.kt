/*
 * Renders a cancel button that closes the add form by setting the shared adding flag to false, and
 * sends nothing to the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun AdminFacilitiesCancelButton(
    addingState: MutableState<Boolean>,
) {
    val cancelAdd: () -> Unit = remember {
        { addingState.value = false }
    }
    TextButton(onClick = cancelAdd) { CancelLabel() }
}

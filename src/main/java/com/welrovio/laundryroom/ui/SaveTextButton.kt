/*
 * Shows a text button that, on tap, passes a SaveSettingsBlock to store.launch. The block receives
 * the entered text after Texts.straightQuotes. The button stays disabled while store.isBusy is
 * true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

// The settings dialog's "Save" button; its onClick is remembered per `text` and `store`.
@Composable
fun SaveTextButton(
    store: AppStore,
    text: String,
    edits: SnapshotStateMap<String, String>,
    jsonText: MutableState<String>,
    c: LaundryColors,
) {
    TextButton(
        onClick =
            remember(text, store) {
                {
                    // edits and jsonText are not remember keys, so the lambda keeps the objects
                    // captured for the current text and store, even if new state objects are
                    // passed in later.
                    store.launch(
                        SaveSettingsBlock(
                            store = store,
                            text = Texts.straightQuotes(text),
                            edits = edits,
                            jsonText = jsonText,
                        ),
                    )
                    // Makes the lambda return Unit whatever store.launch returns, matching
                    // onClick's type.
                    Unit
                }
            },
        enabled = !store.isBusy,
    ) { SaveButtonLabel(c) }
}

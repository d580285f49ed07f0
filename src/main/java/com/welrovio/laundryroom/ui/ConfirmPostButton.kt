/*
 * Shows a button that closes the post confirmation by setting confirmPost to false and then passes
 * the store and every draft field state to post. The click handler is kept by remember and rebuilt
 * only when the store or one of the listed state holders changes.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.store.AppStore

@Composable
fun ConfirmPostButton(
    store: AppStore,
    kind: MutableState<String>,
    title: MutableState<String>,
    body: MutableState<String>,
    version: MutableState<String>,
    link: MutableState<String>,
    notify: MutableState<Boolean>,
    confirmPost: MutableState<Boolean>,
) {
    TextButton(
        onClick =
            remember(store, kind, title, body, version, link, notify) {
                {
                    // The flag is cleared before post runs, so the confirmation closes even if
                    // post throws.
                    confirmPost.value = false
                    post(
                        store,
                        kind,
                        title,
                        body,
                        version,
                        link,
                        notify,
                    )
                }
            },
    ) {}
}

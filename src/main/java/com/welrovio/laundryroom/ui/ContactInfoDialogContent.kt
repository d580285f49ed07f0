/*
 * Shows a Save button that trims every edited field and posts it, with the "info" action and the
 * facility, to the hours endpoint through the store. It calls onDone only on a reply whose ok is
 * true. Field values are read at click time, so the latest edits go out. The button is disabled
 * while the store is busy.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.store.AppStore

/** The Save button of the contact info editor: posts the facility's place, phone, e-mail, website and about text. */
@Composable
internal fun ContactInfoDialogContent(
    facility: String,
    store: AppStore,
    onDone: () -> Unit,
    place: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    url: MutableState<String>,
    about: MutableState<String>,
    c: LaundryColors,
) {
    TextButton(
        enabled = !store.isBusy,
        onClick = {
            val body = mapOf(
                "action" to "info",
                "facility" to facility,
                "place" to place.value.trim(),
                "phone" to phone.value.trim(),
                "email" to email.value.trim(),
                "url" to url.value.trim(),
                "about" to about.value.trim(),
            )
            store.launch {
                val r = store.act("/api/hours", body)
                // A null reply or a false ok skips onDone.
                if (r?.ok == true) onDone()
            }
        },
    ) { Text("Save", color = c.blue, fontWeight = FontWeight.SemiBold) }
}

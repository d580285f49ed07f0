/*
 * Renders each contact on a member card as a pill button in a flow row, labelled "label: value",
 * which opens the contact's link through the supplied UriHandler.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.platform.UriHandler

import com.welrovio.laundryroom.data.MemberCard

internal class PersonSheetContactsContent(
    private val card: MemberCard,
    private val uriHandler: UriHandler,
) {
    @Composable
    fun FlowRowScope.Content() {
        card.contacts.forEach { contact ->
            key(contact.key) {
                val href = contact.href
                // A contact without an href appears disabled, and its click does nothing.
                OutlinePillButton(
                    text = "${contact.label}: ${contact.value}",
                    onClick = { href?.let { openLink(uriHandler, it) } },
                    enabled = href != null,
                )
            }
        }
    }
}

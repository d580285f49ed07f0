/*
 * Renders one outlined pill per contact of a member card in a flow row, labelled "label: value"; a
 * pill with an href opens it through openLink and the UriHandler, and one without is disabled.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

import com.welrovio.laundryroom.data.MemberCard

private class PersonSheetContactPills(
    private val card: MemberCard,
    private val uri: UriHandler,
) {
    @Composable
    fun FlowRowScope.Content() {
        card.contacts.forEach { contact ->
            key(contact.key) {
                val href = contact.href
                OutlinePillButton(
                    text = "${contact.label}: ${contact.value}",
                    enabled = href != null,
                    onClick = remember(href, uri) {
                        { href?.let { openLink(uri, it) } }
                    },
                )
            }
        }
    }
}

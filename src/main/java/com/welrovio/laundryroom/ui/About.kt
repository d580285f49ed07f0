package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState

/**
 * The room on the You tab's About page: its name, who to contact, its rules, where its data is
 * stored and the server's version, with the Laundrybear mark under them. A contact that is a web
 * address or an e-mail address opens through [onOpenLink].
 */
@Composable
fun AboutCard(laundry: LaundryState, onOpenLink: (String) -> Unit) {
    val colors = Laundry.colors
    Section(title = laundry.title, footnote = laundry.version?.let { "Server version $it" }) {
        laundry.contact?.let { contact ->
            val link = when {
                contact.startsWith("https://") -> contact
                '@' in contact && ' ' !in contact.trim() -> "mailto:${contact.trim()}"
                else -> null
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Contact", Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
                RawText(
                    contact,
                    if (link != null) Modifier.clickable(role = Role.Button) { onOpenLink(link) } else Modifier,
                    color = if (link != null) colors.blue else colors.secondary,
                    fontSize = 15.sp,
                )
            }
        }
        laundry.terms?.let { RawText(it, color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp) }
        StoredLine(laundry)
        PoweredBy()
    }
}

/** The privacy page: what the room keeps and where, and its rules. */
@Composable
fun PrivacyPage(laundry: LaundryState) {
    val colors = Laundry.colors
    Section(title = "Your privacy", footnote = laundry.stored?.note) {
        Text(
            "We care a lot about keeping your information safe and private.",
            color = colors.ink,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        StoredLine(laundry)
        laundry.terms?.let { RawText(it, color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp) }
    }
}

/** "Stored in" and the place the room names, or nothing when the room names none. */
@Composable
private fun StoredLine(laundry: LaundryState) {
    val colors = Laundry.colors
    val stored = laundry.stored ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stored.label.ifEmpty { "Stored in" }, Modifier.weight(1f), color = colors.ink, fontSize = 16.sp)
        RawText(stored.name, color = colors.secondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

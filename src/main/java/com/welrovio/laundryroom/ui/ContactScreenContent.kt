package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.store.AppStore

/**
 * ContactScreen's form for a new message to the Housing Office: a subject and the text.
 */
@Composable
internal fun NewThreadForm(colors: LaundryColors, store: AppStore, onSent: () -> Unit) {
    // Heading and write box are stacked 8 dp apart.
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("New message", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      // Send callback is only rebuilt when the store instance changes
      val send: suspend (String, String) -> Boolean = remember(store) {
        { text, subject ->
          val result = store.act("/api/housing/contact", mapOf("text" to text, "subject" to subject))
          // A null result counts as a failed send, the same as a result whose ok is false.
          val ok = result != null && result.ok
          // onSent runs only after a successful send, so the list refreshes; a failed send leaves
          // it unchanged.
          if (ok) onSent()
          ok
        }
      }
      WriteBox("Write to the Housing Office", "Send", true, send, store)
    }
}

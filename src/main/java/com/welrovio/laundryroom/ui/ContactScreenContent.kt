package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.store.AppStore

/**
 * Extracted content for ContactScreen.
 */
private class ContactScreenContent(
  private val colors: LaundryColors,
  private val store: AppStore,
  private val reload: MutableState<Int>,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(p1: ColumnScope) {
    // Heading and write box are stacked 8 dp apart.
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("New message", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      // Send callback is only rebuilt when the store instance changes
      val send: suspend (String, String) -> Boolean = remember(store) {
        { text, subject ->
          val result = store.act("/api/housing/contact", mapOf("text" to text as Any, "subject" to subject))
          // A null result counts as a failed send, the same as a result whose ok is false.
          val ok = result != null && result.ok
          // The counter is incremented only after a successful send, so anything keyed on reload
          // refreshes; a failed send leaves it unchanged.
          if (ok) reload.value = reload.value + 1
          ok
        }
      }
      WriteBox("Write to the Housing Office", "Send", true, send, store)
    }
  }
}

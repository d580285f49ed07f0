/*
 * Renders a form for posting an update, with every field's value held in MutableState objects
 * passed in by the caller. Chips write the chosen kind into kind, and that kind decides whether
 * the version field is shown. Each text field trims its input to a fixed length, and the toggle
 * writes into notify. Post either raises confirmPost or calls post directly, depending on notify.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.UpdatesList
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ColumnScope.UpdatesColumnContent(
  list: UpdatesList,
  colors: LaundryColors,
  title: MutableState<String>,
  version: MutableState<String>,
  body: MutableState<String>,
  link: MutableState<String>,
  notify: MutableState<Boolean>,
  store: AppStore,
  kind: MutableState<String>,
  confirmPost: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // When guides are the only kind on offer, the heading names it directly.
    val guidesOnly = list.kinds.size == 1 && list.kinds.first().first == "guide"
    Text(
      if (guidesOnly) "Post a guide" else "Tell everyone about an update",
      color = colors.ink,
      fontSize = 17.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(
      "Guide: advice that stays useful, like security tips or how the kitchen works. " +
        "Notices about now (works, deadlines) go in announcements; something that happened goes in a post.",
      color = colors.secondary,
      fontSize = 13.sp,
      lineHeight = 18.sp,
    )
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // The chips are built from list and kind, and a selection change recomposes this column,
      // which shows or hides the version field below.
      with(UpdatesKindChips(list, kind)) { Chips() }
    }
    OutlinedTextField(
      value = title.value,
      onValueChange = { title.value = it.take(80) },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Title") },
      singleLine = true,
    )
    // Picking another kind hides this field but does not clear version, and post still receives
    // it.
    if (kind.value == "version") {
      OutlinedTextField(
        value = version.value,
        onValueChange = { version.value = it.take(20) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Version") },
        placeholder = { Text("such as 1.3 or 2.0") },
        singleLine = true,
      )
    }
    OutlinedTextField(
      value = body.value,
      onValueChange = { body.value = it.take(1000) },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("What changed and why it matters") },
      maxLines = 8,
      minLines = 3,
    )
    OutlinedTextField(
      value = link.value,
      onValueChange = { link.value = it.take(300) },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Link, optional") },
      placeholder = { Text("https://") },
      singleLine = true,
    )
    // The switch writes straight into notify, which later decides which branch Post takes.
    ToggleRow(
      "Send a notification too",
      "People who turned App updates off only see it here.",
      notify.value,
      { notify.value = it },
    )
    // With notify on, the button only sets confirmPost and does not post. A title made only of
    // spaces keeps the button disabled because isNotBlank is false.
    PillButton(
      "Post",
      onClick = {
        if (notify.value) confirmPost.value = true else post(store, kind, title, body, version, link, notify)
      },
      enabled = !store.isBusy && title.value.isNotBlank(),
    )
  }
}

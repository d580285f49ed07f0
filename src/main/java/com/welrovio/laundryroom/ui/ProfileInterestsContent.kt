/*
 * Renders editable interest tags: each current interest is a chip that removes itself when tapped,
 * and a text field with an Add button shows only while the count is below the schema's
 * interestsMax. The caller owns both the interests list and the draft text, so edits here change
 * the caller's state. Typing updates the draft, and Add passes both states to addInterest.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.ProfileInfo

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileInterestsContent(
    interests: SnapshotStateList<String>,
    p: ProfileInfo,
    interestDraft: MutableState<String>,
) {
  FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // Keying each chip by its text keeps its identity when other chips are removed.
    for (i in interests.toList()) {
      key(i) { SmallChip("$i  ×", selected = true, onClick = { interests.remove(i) }) }
    }
  }
  // With interestsMax 5 and five interests, the field and button disappear.
  if (interests.size < p.schema.interestsMax) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // An edit longer than maxOf("interest", 24) is dropped whole, so the field keeps its
      // previous text rather than a truncated one.
      OutlinedTextField(
          value = interestDraft.value,
          onValueChange = {
            if (it.length <= p.schema.maxOf("interest", 24)) interestDraft.value = it
          },
          placeholder = { Text("Photography", style = MaterialTheme.typography.bodySmall) },
          singleLine = true,
          modifier = Modifier.weight(1f),
      )
      OutlinePillButton("Add", { addInterest(interests, interestDraft) })
    }
  }
}

// Adds the trimmed draft unless it is blank or already present (case-insensitive), then clears it.
private fun addInterest(interests: SnapshotStateList<String>, interestDraft: MutableState<String>) {
  val t = interestDraft.value.trim()
  // The match ignores case, so "photography" is rejected when "Photography" exists.
  if (t.isNotEmpty() && interests.none { it.equals(t, true) }) interests.add(t)
  // The draft clears even when the entry was rejected.
  interestDraft.value = ""
}

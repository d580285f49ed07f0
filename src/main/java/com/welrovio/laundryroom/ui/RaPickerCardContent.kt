/*
 * Renders the RA-picker card body from four pieces of caller-held state (open, chosen, query,
 * confirmReset) plus the store's loaded picker. Opening the card starts loading choices through
 * the store, and the list appears only once the store exposes a picker. Clicking a row writes a
 * new set into chosen, and Save hands the set read at the last composition to saveRasAndClose.
 * Because state lives in MutableState holders owned by the caller, it survives this object being
 * rebuilt on each composition.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.store.AppStore

/** Inner content of the RA-picker card: the section header (its subtitle depends on
 * [SafetyCard.rasPicked]) next to the "Choose RAs"/"Close" toggle button, and — when open and
 * the picker is loaded — the search field, the checkbox-per-person list, the Save button and,
 * once RAs have been picked, the button that asks to confirm a reset. */
internal class RaPickerCardContent(
  private val store: AppStore,
  private val colors: LaundryColors,
  private val card: com.welrovio.laundryroom.data.SafetyCard,
  private val open: MutableState<Boolean>,
  private val chosen: MutableState<Set<String>?>,
  private val query: MutableState<String>,
  private val confirmReset: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    scope: ColumnScope,
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
            text = "Who are the RAs",
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
          )

          val subtitle = if (card.rasPicked)
            "Only the people you chose get urgent alerts and can send broadcasts."
          else
            "Not chosen yet: every floor admin counts as an RA."

          Text(
            text = subtitle,
            color = colors.secondary,
            fontSize = 13.sp,
            lineHeight = 18.sp
          )
        }

        // The toggle flips open first and launches the load only when the card has just been
        // opened, so closing never reloads.
        OutlinePillButton(
          text = if (open.value) "Close" else "Choose RAs",
          onClick = {
            open.value = !open.value

            if (open.value)
              store.launch { loadRaPickerChoices(store, chosen) }
          },
        )
      }

      val picker = store.raPicker
      // While the load is pending, picker stays null and only the header shows even though open is
      // true.
      if (open.value && picker != null) {
        OutlinedTextField(
          value = query.value,
          onValueChange = { query.value = it },
          singleLine = true,
          placeholder = { Text("Search by name or room") },
          modifier = Modifier.fillMaxWidth()
        )

        // A null selection counts as empty, so nothing is checked until a set has been written.
        val current = chosen.value ?: emptySet()
        // Name and room are joined with a space and matched case-insensitively against the trimmed
        // query, so " 3b " matches "Ana Lopez 3B", and "lopez 3" matches across the join.
        val filtered = if (query.value.isBlank()) {
          picker.people
        } else {
          picker.people.filter { person ->
            val room = person.room ?: ""
            "${person.name} $room".contains(query.value.trim(), ignoreCase = true)
          }
        }

        filtered.forEach { person ->
          key(person.id) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Checkbox, onClick = {
                  val next = if (current.contains(person.id)) {
                    current - person.id
                  } else {
                    current + person.id
                  }

                  chosen.value = next
                })
            ) {
              // With onCheckedChange null the box only shows state; the row's click is the single
              // toggle.
              Checkbox(
                checked = current.contains(person.id),
                onCheckedChange = null,
                modifier = Modifier
                  .padding(end = 6.dp)
                  .size(40.dp)
              )

              val adminLabel = if (person.admin) " · admin" else ""
              val room = person.room
              // Missing room and non-admin parts collapse to empty strings, so "Sam" in room "2A"
              // who is an admin reads "Sam · 2A · admin".
              val roomLabel = if (room == null) "" else " · $room"
              Text(
                text = "${person.name}$roomLabel$adminLabel",
                color = colors.ink,
                fontSize = 15.sp
              )
            }
          }
        }

        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          // Save passes current, the set read at this composition, and stays disabled while the
          // store reports busy.
          PillButton(
            text = "Save",
            onClick = {
              store.launch { saveRasAndClose(store, current, open) }
            },
            enabled = !store.isBusy,
          )

          // The reset button appears only when the picker reports a prior pick, and it merely
          // raises confirmReset; no reset happens here.
          if (picker.picked)
            TextButton(onClick = { confirmReset.value = true }) {
              Text(text = "Reset to floor admins")
            }
        }
      }
    }
  }
}

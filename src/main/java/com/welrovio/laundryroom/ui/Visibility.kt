/*
 * Shows a dialog and a chip row for choosing who can see an item, both reading the options and
 * display names from the store's visibility state. Picking a tier in the dialog closes it and
 * launches a visibility change in the store. Picking "housing" when notify is not locked first
 * swaps in a second dialog asking whether to tell the floor. The chip row only reports the tapped
 * option to its caller and does not change the store itself.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.store.AppStore

@Composable
fun VisibilityChooser(store: AppStore, target: VisibilityTarget, onDismiss: () -> Unit) {
    val c = Laundry.colors
    val vis = store.state?.visibility
    // Remembered state, so the follow-up question survives recomposition; once it is true, only
    // the question dialog is drawn.
    var askNotify by remember { mutableStateOf(false) }

    if (askNotify) {
        AlertDialog(onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = {
                onDismiss(); store.launch { store.changeVisibility(target.item, "housing", notify = true) }
            }) { Text("Tell them", color = c.blue, fontWeight = FontWeight.SemiBold) }
        }, dismissButton = {
            TextButton(onClick = {
                onDismiss(); store.launch { store.changeVisibility(target.item, "housing", notify = false) }
            }) { Text("Don't tell", color = c.secondary) }
        }, title = {
            Text("Tell the floor?")
        }, text = {
            Text("Everyone on the floor can get a notification that “${target.title}” is now visible to Housing. The change is recorded either way.")
        })
        // Returning here keeps the tier list from being drawn alongside the question dialog.
        return
    }

    // Falls back to "floor" when there is no visibility state; the current tier is added and then
    // filtered out, which also drops duplicates. For example, options [floor, housing, floor] with
    // current "floor" give [housing].
    val offered = (vis?.options ?: listOf("floor")).let { opts ->
        (opts + target.current).distinct().filter { it != target.current }
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, dismissButton = {
        TextButton(onClick = onDismiss) { Text("Cancel", color = c.secondary) }
    }, title = {
        Text("Who can see it")
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${target.title}. Now: ${(vis?.name(target.current) ?: target.current).lowercase()}. Opening it wider may need an admin. Housing only sees what's opened to it.",
                fontSize = 14.sp, color = c.secondary, lineHeight = 19.sp,
                modifier = Modifier.padding(bottom = 8.dp))
            offered.forEach { tier ->
                key(tier) {
                    PersonChoice(vis?.name(tier) ?: tier, onPick@{
                        // Opening to housing first asks whether to notify the floor, unless that choice is locked
                        if (tier == "housing" && vis?.notifyLock != true) { askNotify = true; return@onPick }
                        // Other tiers, and housing when notify is locked, skip the question and
                        // always change with notify = true.
                        onDismiss(); store.launch { store.changeVisibility(target.item, tier, notify = true) }
                    })
                }
            }
        }
    })
}

// The "who can see it" picker; only shows when there's more than one option.
@Composable
fun VisibilityPicker(store: AppStore, selected: String, onPick: (String) -> Unit) {
    val c = Laundry.colors
    val vis = store.state?.visibility ?: return
    // Nothing is drawn when state is missing or there are fewer than two options, so the caller's
    // selected value stays as it is.
    if (vis.options.size <= 1) return
    Text("Who can see it", fontSize = 13.sp, color = c.secondary)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        vis.options.forEach { t ->
            key(t) {
                // weight(1f) gives every chip an equal share of the row width.
                ChoiceChip(vis.name(t), t == selected, "Who can see it: ${vis.name(t)}", Modifier.weight(1f)) { onPick(t) }
            }
        }
    }
}

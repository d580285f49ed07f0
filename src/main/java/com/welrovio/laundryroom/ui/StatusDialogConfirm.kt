/*
 * Builds a status body from the dialog's shared MutableState fields and sends it to the store when
 * Confirm is tapped. The button is enabled only while a preset is chosen. The click handler reads
 * the fields at tap time, closes the dialog, then launches the suspending setStatus on the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.store.AppStore
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * "Confirm" button composable for StatusDialog.
 */
internal class StatusDialogConfirm(
    private val preset: ProfileInfo.Preset?,
    private val store: AppStore,
    private val onDismiss: () -> Unit,
    private val kind: MutableState<String>,
    private val text: MutableState<String>,
    private val emoji: MutableState<String>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val until: MutableState<String>,
    private val colors: LaundryColors,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val canConfirm = preset != null
        // Remembered per preset, store and onDismiss only; the MutableState fields need not be
        // keys because the lambda reads their .value when it runs, so later edits still reach the
        // body.
        val onConfirm: () -> Unit = remember(
            preset, store, onDismiss,
        ) {
            {
                val body: MutableMap<String, Any?> = mutableMapOf("kind" to kind.value)
                // Text and emoji are sent only for custom presets; a null preset fails both
                // checks, though the button is then disabled.
                if (preset?.custom == true) {
                    body["text"] = text.value
                    body["emoji"] = emoji.value
                }
                // Date presets send trimmed from and to strings and never an until; other presets
                // turn the until choice into epoch seconds.
                if (preset?.dates == true) {
                    body["from"] = from.value.trim()
                    body["to"] = to.value.trim()
                } else {
                    val tz = store.state?.timeZone ?: "Europe/Stockholm"
                    val now = ZonedDateTime.now(ZoneId.of(tz))
                    when (until.value) {
                        "today" -> {
                            // Example: tapping at 14:10 local time gives 23:59 of that same date
                            // in the zone, not midnight.
                            val endOfDay = now.toLocalDate()
                                .atTime(java.time.LocalTime.of(23, 59))
                                .atZone(ZoneId.of(tz))
                            body["until"] = endOfDay.toEpochSecond()
                        }
                        "1h" -> body["until"] = now.plusHours(1).toEpochSecond()
                        "3h" -> body["until"] = now.plusHours(3).toEpochSecond()
                        // "" or unknown: no "until" is sent
                    }
                }
                onDismiss()
                store.launch { store.setStatus(body) }
            }
        }
        TextButton(onClick = onConfirm, enabled = canConfirm) {
            Text(
                "Confirm",
                color = colors.blue,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

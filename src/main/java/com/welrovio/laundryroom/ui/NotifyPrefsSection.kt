package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.NotifyPref
import com.welrovio.laundryroom.store.AppStore

// ─────────────────────────────── notifications ────────────────────────────────

@Composable
fun NotifyPrefsSection(store: AppStore, prefs: List<NotifyPref>) {
    Section("What you get notified about", "For this account on every device. Whether this phone shows notifications at all is set under Reminders above and in Android's settings.") {
        prefs.forEach { p ->
            key(p.key) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ToggleRow(label = p.label, desc = p.note, checked = p.on,
                        enabled = !p.locked && !store.isBusy,
                        onCheckedChange = { v -> store.launch { store.setNotifyPref(p.key, v) } })
                    // Sub-type rows are shown only while their parent pref is on.
                    if (p.on && p.types.isNotEmpty()) {
                        Column(modifier = Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            p.types.forEach { t ->
                                key(t.key) {
                                    // Types in the "time" tier get a clock mark after the label.
                                    ToggleRow(label = t.label + if (t.tier == "time") " ⏰" else "", desc = null,
                                        checked = t.on, enabled = !t.locked && !store.isBusy,
                                        onCheckedChange = { v -> store.launch { store.setNotifyPref(t.key, v) } })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

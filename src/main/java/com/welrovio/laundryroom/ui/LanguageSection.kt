/*
 * Renders one pill per language choice in a wrapping row and marks the pill whose code matches the
 * stored choice as selected. Tapping an unselected pill saves its code through the store and then
 * recreates the hosting activity, so the whole UI is rebuilt in the new language. Tapping the pill
 * that is already selected does nothing.
 */
package com.welrovio.laundryroom.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.store.AppStore

/**
 * Pick whether the app (and notifications, announcements and transport notices)
 * follows the system language or forces a specific one. Changing it recreates
 * the activity so the UI switches over.
 */
@Composable
fun LanguageSection(store: AppStore) {
    val c = Laundry.colors
    val context = LocalContext.current
    // This is the code currently in effect, compared by equality with each choice's code. If it
    // matches none of them, no pill is shown as selected.
    val current = I18n.choice(context)

    Section(
        "Language",
        "Automatic follows your phone or browser. Notifications, announcements and Sk\u00e5netrafiken notices come in this language too.",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each entry destructures into a code and its display name, and the list order is the
            // on-screen order.
            I18n.CHOICES.forEach { (code, name) ->
                val selected = code == current
                // Selected pills are filled and outlined in blue, while the others use the glass
                // colours. The text colour switches to onAccent so it stays readable on blue.
                Surface(
                    onClick = {
                        if (!selected) {
                            // The recreate call comes after chooseLanguage in the same block, so
                            // the rebuilt activity sees the new choice. If the context is not an
                            // Activity, the choice is still saved but nothing is recreated.
                            store.launch {
                                store.chooseLanguage(code)
                                (context as? Activity)?.recreate()
                            }
                        }
                    },
                    shape = RoundedCornerShape(50),
                    color = if (selected) c.blue else c.glass,
                    border = androidx.compose.foundation.BorderStroke(
                        1.5.dp,
                        if (selected) c.blue else c.glassBorder,
                    ),
                    modifier = Modifier.semantics {
                        // Exposes the pills to accessibility services as radio buttons, and each
                        // one announces whether it is selected.
                        this.selected = selected
                        role = Role.RadioButton
                    },
                ) {
                    // "auto" is translated; the language names are shown as-is.
                    if (code == "auto") {
                        Text(
                            name,
                            color = if (selected) c.onAccent else c.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    } else {
                        RawText(
                            name,
                            color = if (selected) c.onAccent else c.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

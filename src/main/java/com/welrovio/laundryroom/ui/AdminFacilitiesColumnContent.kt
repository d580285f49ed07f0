/*
 * Renders the body of the add card: a bold title, a hint line in the secondary color, and a pill
 * button that sets the shared adding flag to true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore

//"Add a facility" card content: title, hint and the button that opens the add form.
private class AdminFacilitiesColumnContent(
    private val colors: LaundryColors, private val store: AppStore, private val adding: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(glassCardScope: ColumnScope) {
        // An 8 dp gap separates the title, hint and button.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Add a facility", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "It shows under Facilities as Coming soon, with its life hacks and its Fault report link.",
                color = colors.secondary, fontSize = 13.sp
            )
            // The button is disabled while store.isBusy is true; pressing it only sets adding and
            // does not call the store itself.
            PillButton("Add a facility", onClick = { adding.value = true }, enabled = !store.isBusy)
        }

    }
}

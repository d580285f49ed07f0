/*
 * Draws the privacy part of the profile screen: one tappable row for each privacy entry, showing
 * the field's label and a short visibility text, then two buttons. It only sets the MutableState
 * values passed in, naming the field whose visibility was chosen, or raising the preview or
 * tighten flags. It never resets any of them, so whatever reads those states must act on them and
 * clear them.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.ProfileTexts

@Composable
internal fun ColumnScope.ProfileSectionContent(
    info: ProfileInfo,
    colors: LaundryColors,
    visField: MutableState<String?>,
    preview: MutableState<Boolean>,
    tighten: MutableState<Boolean>,
) {
    info.privacy.forEach { (field, value) ->
        key(field) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { visField.value = field },
            ) {
                Text(
                    info.schema.label(field),
                    color = colors.ink,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .weight(1f),
                )
                Text(
                    text = ProfileTexts.visShort(value),
                    color = colors.secondary,
                    fontSize = 14.sp,
                )
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinePillButton(
            "Preview as a neighbour",
        ) {
            // Sets the preview flag to true.
            preview.value = true
        }

        OutlinePillButton(
            "Only admins",
        ) {
            // Sets the tighten flag to true.
            tighten.value = true
        }
    }
}

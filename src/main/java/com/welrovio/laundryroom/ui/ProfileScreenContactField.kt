/*
 * Shows one single-line text field bound to a single entry of a shared contacts map, and writes
 * each accepted edit back as a new map.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.welrovio.laundryroom.data.ProfileInfo

@Composable
internal fun ContactField(
    contacts: MutableState<Map<String, String>>,
    opt: ProfileInfo.Option,
    info: ProfileInfo,
) {
    // Phone and whatsapp keys get a phone keypad; every other key uses the text keyboard.
    val keyboardType = if (opt.key == "phone" || opt.key == "whatsapp") {
        KeyboardType.Phone
    } else {
        KeyboardType.Text
    }
    OutlinedTextField(
        value = contacts.value[opt.key] ?: "",
        onValueChange = remember(contacts, opt, info) {
            { value: String ->
                if (value.length <= info.schema.maxOf("contact", 40)) {
                    // Assigning a new map, not mutating the old one, updates the state; other keys
                    // are kept.
                    contacts.value = contacts.value + (opt.key to value)
                }
            }
        },
        placeholder = {
            Text(opt.label)
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

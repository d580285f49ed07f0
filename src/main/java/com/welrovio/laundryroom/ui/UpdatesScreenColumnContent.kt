/*
 * Builds the form for posting an update: a heading, kind chips, title, version, message and link
 * fields, a notification toggle and a Post button. Every value lives in a MutableState owned by
 * the caller, so edits here write straight back into it and each recomposition reads the current
 * values. Pressing Post with a notification on only sets confirmPost, leaving the post to whoever
 * watches that flag; otherwise UpdatesScreenPost runs at once.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.UpdatesScreenColumnContent(
    colors: LaundryColors,
    title: MutableState<String>,
    version: MutableState<String>,
    body: MutableState<String>,
    link: MutableState<String>,
    notify: MutableState<Boolean>,
    store: AppStore,
    kind: MutableState<String>,
    list: UpdatesList,
    confirmPost: MutableState<Boolean>
) {
    val ink = colors.ink
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Tell everyone about an update", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)

                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The same kind state goes to the chips and to the version check below, so
                    // both read one selection.
                    KindChipsContent(list, kind)
                }

                // Input is cut to 80 characters, so a pasted 100-character title keeps only its
                // first 80.
                OutlinedTextField(value = title.value, onValueChange = { title.value = it.take(80) }, label = { Text("Title") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                // The version field is only shown for version announcements
                if (kind.value == "version") {
                    OutlinedTextField(value = version.value, onValueChange = { version.value = it.take(20) }, label = { Text("New version (optional)") },
                        placeholder = { Text("e.g. 4.5") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // The message is capped at 1000 characters and grows from 3 to 8 visible lines.
                OutlinedTextField(value = body.value, onValueChange = { body.value = it.take(1000) }, label = { Text("Message") },
                    modifier = Modifier.fillMaxWidth(), minLines = 3, maxLines = 8)
                OutlinedTextField(value = link.value, onValueChange = { link.value = it.take(300) }, label = { Text("Download link (optional)") },
                    placeholder = { Text("https://files.example/dl/app.apk") }, singleLine = true, modifier = Modifier.fillMaxWidth())

                ToggleRow("Send a notification too", "People who turned App updates off only see it here.", notify.value) { notify.value = it }

                // Post stays disabled while the store is busy or the title is blank, so a title of
                // only spaces cannot be sent.
                PillButton("Post", { if (notify.value) confirmPost.value = true else UpdatesScreenPost(store, kind, title, body, version, link, notify) }, enabled = !store.isBusy() && title.value.isNotBlank())
            }
}

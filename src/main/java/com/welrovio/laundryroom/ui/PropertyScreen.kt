/*
 * Shows a first-run screen where the user picks a property from search results or connects to a
 * custom server address. A `LaunchedEffect` keyed on `query` and `reload` calls
 * `store.findProperties` and writes the outcome into `all` and `failed`, which a `when` block
 * turns into a failure message with retry, a loading text, an empty message or a list of cards.
 * Tapping a card reports that property's server and name through `onPick`. The custom-server panel
 * first checks the typed address with `store.checkServer` inside `store.launch`. Only a verified
 * address unlocks Continue, which reports the URL and the server's returned name through the same
 * `onPick`.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.Property
import com.welrovio.laundryroom.store.AppStore
import kotlinx.coroutines.delay

// First-run property picker: find the home by search, pick it, or enter a custom
// server address for test servers.
@Composable
fun PropertyScreen(store: AppStore, onPick: (server: String, property: String) -> Unit) {
    val c = Laundry.colors
    // `query`, `showCustom` and `customUrl` survive configuration changes, while results and check
    // state use plain `remember`; after recreation `all` starts as null and the effect searches
    // again.
    var query by rememberSaveable { mutableStateOf("") }
    // Null covers both "not loaded yet" and "load failed", which is why `failed` is tracked
    // separately from an empty list.
    var all by remember { mutableStateOf<List<Property>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }   // bump to retry the load
    var showCustom by rememberSaveable { mutableStateOf(false) }
    var customUrl by rememberSaveable { mutableStateOf("https://") }
    var checking by remember { mutableStateOf(false) }
    // Edits to the custom field reset this to null, so a pair here always belongs to the address
    // currently typed.
    var verified by remember { mutableStateOf<Pair<String, String>?>(null) }   // url to name
    var customErr by remember { mutableStateOf<String?>(null) }

    // Search again whenever the query changes or a retry is asked for.
    LaunchedEffect(query, reload) {
        // The effect restarts whenever `query` or `reload` changes, so a keystroke during the
        // delay cancels the pending search. Only the query left standing after a pause reaches
        // `findProperties`, and the empty initial query loads at once.
        val q = query
        if (q.isNotEmpty()) delay(400)   // pause a beat while you're still typing
        val list = store.findProperties(q)
        // A null result from the store marks failure. The previous list stays on screen until a
        // new result arrives, because `all` isn't cleared when a search starts.
        failed = list == null
        all = list
    }

    // `imePadding` and `verticalScroll` keep the fields reachable above the keyboard, and
    // `widthIn` caps the content at 480 dp on wide screens.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 44.dp, bottom = 32.dp)
            .widthIn(max = 480.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Image(painterResource(R.drawable.icon_prev_hissi), null, Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)))
        Text("Welcome to Hissi", color = c.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("Let's find your home.", color = c.secondary, fontSize = 16.sp, textAlign = TextAlign.Center)

        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Name, address or postal code", color = c.secondary) },
            leadingIcon = { Icon(Icons.Filled.Search, null, tint = c.secondary) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            shape = RoundedCornerShape(16.dp),
        )

        // `failed` must be tested first, because a failed load also leaves `all` null and would
        // otherwise show "Looking…" indefinitely.
        when {
            failed -> {
                Text("Couldn't load the list. Check your connection.", color = c.red, fontSize = 14.sp, textAlign = TextAlign.Center)
                OutlinePillButton("Try again") { reload++ }
            }
            all == null -> Text("Looking…", color = c.secondary, fontSize = 14.sp)
            // `all` can't be null here because the previous branch caught that. The message uses
            // the live `query`, which may already differ from the query that produced this empty
            // list.
            all!!.isEmpty() -> Text(
                "No home found for \"$query\". Try the name, or the postal code.",
                color = c.secondary, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    all!!.forEach { p: Property ->
                        GlassCard(Modifier.fillMaxWidth().clickable { onPick(p.server, p.name) }, radius = 20.dp) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Icon(Icons.Filled.Home, null, Modifier.size(26.dp), tint = c.blue)
                                Column(Modifier.weight(1f)) {
                                    Text(p.name, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                    if (p.line.isNotBlank()) Text(p.line, color = c.secondary, fontSize = 14.sp)
                                    p.operator?.let { RawText(it, color = c.secondary, fontSize = 13.sp) }
                                    // In dark theme the dark logo is preferred, falling back to
                                    // the regular logo when the property has none.
                                    RemoteLogo(if (c.isDark) p.operatorLogoDark ?: p.operatorLogo else p.operatorLogo, 24.dp, p.operator)
                                }
                                // Distance appears only when the property supplies one.
                                p.distanceKm?.let {
                                    Text("$it km", color = c.secondary, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
        }

        // For someone given an address for a test server.
        Spacer(Modifier.height(6.dp))
        if (!showCustom) {
            TextButton({ showCustom = true }) {
                Text("Connect to a custom server", color = c.secondary, fontSize = 13.sp)
            }
        } else {
            GlassCard(Modifier.fillMaxWidth(), radius = 20.dp) {
                Text("Custom server", color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Only if someone gave you an address, like a test server.",
                    color = c.secondary, fontSize = 13.sp,
                )
                // Any edit drops a previous verification and error, so a changed address has to be
                // checked again before Continue appears.
                OutlinedTextField(
                    customUrl, { customUrl = it; verified = null; customErr = null },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("https://laundry.example", color = c.secondary) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                )
                customErr?.let { Text(it, color = c.red, fontSize = 13.sp) }
                val v = verified
                if (v == null) {
                    OutlinePillButton(
                        if (checking) "Checking…" else "Check",
                        { checking = true; customErr = null
                          // The check runs in the store's coroutine scope rather than a
                          // composition scope, so it finishes even if this panel leaves the
                          // composition.
                          store.launch {
                              val url = customUrl.trim()
                              val name = store.checkServer(url)
                              // A result for an address the field no longer holds is dropped.
                              if (customUrl.trim() == url) {
                                  if (name != null) verified = url to name
                                  else customErr = "That address isn't a laundry server."
                              }
                              // `checking` is reset whether the result was used, rejected or
                              // dropped, so the button becomes usable again.
                              checking = false
                          }
                        },
                        enabled = !checking && customUrl.trim().startsWith("https://") && customUrl.trim().length > 12,
                    )
                } else {
                    // The scheme is stripped only for display; the full URL is what gets passed
                    // on.
                    Text(
                        "You'll connect to ${v.second} at ${v.first.removePrefix("https://")}.",
                        color = c.ink, fontSize = 14.sp,
                    )
                    // `v.first` equals the trimmed field text at check time, and any later edit
                    // would have cleared `verified`.
                    PillButton("Continue", { onPick(v.first, v.second) }, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

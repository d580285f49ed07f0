/*
 * Bundles a prompt's title, optional message, option pairs and the callback that receives a picked
 * string.
 */
package com.welrovio.laundryroom.ui

import kotlin.Pair

internal class Choice(val title: String, val message: String?, val options: List<Pair<String, String>>, val pick: (String) -> Unit)

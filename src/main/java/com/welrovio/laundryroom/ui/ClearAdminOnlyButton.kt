/*
 * Draws a text button labelled with the clear string that resets an admin-only flag owned by the
 * caller.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.welrovio.laundryroom.R

/**
 * Setting the caller's MutableState to false makes composables that read it recompose.
 */
@Composable
private fun ClearAdminOnlyButton(adminOnly: MutableState<Boolean>) =
    TextButton(onClick = { adminOnly.value = false }) { Text(stringResource(R.string.clear)) }

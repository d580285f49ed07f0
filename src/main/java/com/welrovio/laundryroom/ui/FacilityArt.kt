/*
 * Draws a facility's art through ArtIcon at a fixed 34 dp size.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.Facility

@Composable fun FacilityArt(facility: Facility) = ArtIcon(facility.art, 34.dp)

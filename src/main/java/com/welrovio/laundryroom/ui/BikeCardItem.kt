/*
 * Draws the item at the given index of a mixed list as a bike card, passing the bikes' radius
 * along.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.Surrounding

/** A bike-share operator as a card. */
@Composable
internal fun LazyItemScope.BikeCardItem(items: List<Any>, bikes: Surrounding.Bikes, index: Int) {
    // Throws ClassCastException if that item is not an Operator.
    val op = items[index] as Surrounding.Operator
    BikeCard(op, bikes.radius)
}

package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.Surrounding

// Item content for the alert list: one AlertCard per alert.
internal class AlertContentLambda(private val items: List<Surrounding.Alert>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Draws the alert at this index; an index outside the list throws.
        val item = items[index]
        AlertCard(item)
    }
}

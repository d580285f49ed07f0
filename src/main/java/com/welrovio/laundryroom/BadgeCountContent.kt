/*
 * Shows a Badge with the count only when the count is above zero; zero or negative shows nothing.
 */
package com.welrovio.laundryroom

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable

internal class BadgeCountContent(private val count: Int) {
    @Composable
    operator fun invoke(badgeScope: BoxScope) {
        if (count > 0) Badge { BadgeText(count) }
    }
}

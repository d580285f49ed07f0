/*
 * Builds the You menu as a sequence of rows inside a column. No row clicks navigate directly. Each
 * one only sets store.youPage to the matching YouPage value, so the page choice lives as shared
 * state on the store. Rows show trailing values drawn from the state and the context, and some
 * rows depend on role or feature checks.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.YouPage

/** The You menu's rows; each one opens its page. Admin and Feedback rows show only when allowed. */
@Composable
fun ColumnScope.YouMenuContent(state: LaundryState, store: AppStore) {
    // The badge appears only for a positive count: 3 bookings gives "3", while 0 maps to null and
    // shows no badge.
    YouMenuRow("📅", "Your bookings", state.bookings.size.takeIf { it > 0 }?.toString()) { store.youPage = YouPage.Bookings }
    YouMenuRow("🔔", "Notifications") { store.youPage = YouPage.Notifications }
    // Reads the language choice from the composition's Context on each recomposition.
    YouMenuRow("🌐", "Language", languageName(I18n.choice(LocalContext.current))) { store.youPage = YouPage.Language }
    YouMenuRow("🎨", "Appearance") { store.youPage = YouPage.Appearance }
    YouMenuRow("👤", "Account") { store.youPage = YouPage.Account }
    // Shown both to current admins and to users who are able to claim admin.
    if (store.isAdmin() || store.canClaimAdmin) {
        YouMenuRow("🛠️", "Admin") { store.youPage = YouPage.Admin }
    }
    // All three conditions must hold: feedback is on, the state is not a demo, and the user is not
    // an observer.
    if (state.feedbackOn && !state.isDemo && !store.isObserver()) {
        YouMenuRow("💬", "Feedback") { store.youPage = YouPage.Feedback }
    }
    YouMenuRow("ℹ️", "About", divider = false) { store.youPage = YouPage.About }
}

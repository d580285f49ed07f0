/*
 * One navigation-bar or rail entry: its tab, label, icon and tap action.
 */
package com.welrovio.laundryroom

import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.store.AppTab

internal class NavItem(
  val tab: AppTab,
  val label: String,
  val icon: @Composable () -> Unit,
  val onClick: () -> Unit,
)

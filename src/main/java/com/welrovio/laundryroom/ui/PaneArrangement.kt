/*
 * Lists the layout modes for panes: one pane, side by side, or stacked.
 */
package com.welrovio.laundryroom.ui

enum class PaneArrangement { Single, SideBySide, TopBottom }

package com.welrovio.laundryroom.services

import android.annotation.SuppressLint
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The Quick Settings tile: shows the broadcast open right now and opens the safety page. */
class SafetyTileService : TileService() {
  override fun onStartListening() {
    val tile = qsTile ?: return
    val title = SafetyWidgets.broadcastTitle(this)
    tile.label = title ?: "Safety"
    tile.state = if (title == null) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
    tile.updateTile()
  }

  @SuppressLint("StartActivityAndCollapseDeprecated")
  override fun onClick() {
    val open = SafetyWidgets.openIntent(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(open)
    else @Suppress("DEPRECATION") open.send()
  }
}

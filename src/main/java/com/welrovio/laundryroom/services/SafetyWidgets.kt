package com.welrovio.laundryroom.services

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.service.quicksettings.TileService

import com.welrovio.laundryroom.MainActivity
import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.SafetyCard

/**
 * Shared storage + intent plumbing for the home-screen widget and the Quick Settings tile. Both
 * render from the same SharedPreferences snapshot, which is kept fresh via [SafetyWidgets.save] /
 * [SafetyWidgets.updateBroadcast].
 */
private const val FILE = "safety"
private const val KEY_CARD = "card"
private const val KEY_BC_ID = "broadcastId"
private const val KEY_BC_TITLE = "broadcastTitle"

object SafetyWidgets {
  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  fun save(context: Context, card: Map<String, Any?>) {
    // apply() updates the in-memory prefs at once, so refreshAll reads the new card even before it
    // reaches disk.
    prefs(context).edit().putString(KEY_CARD, Json.stringify(card)).apply()
    refreshAll(context)
  }

  fun saved(context: Context): SafetyCard? =
    prefs(context).getString(KEY_CARD, null)?.let { Json.parseObject(it) }?.let { SafetyCard.from(it) }

  /** Records the given broadcast, or clears it (id 0 / null) when there isn't one. */
  fun updateBroadcast(context: Context, broadcast: Broadcast?) {
    val p = prefs(context)
    val id = broadcast?.id ?: 0
    val title = broadcast?.let { "${it.emoji} ${it.title}" }
    // Skip the write and the redraw when both id and title are unchanged, so repeated calls don't
    // redraw widgets or wake the tile.
    if (p.getInt(KEY_BC_ID, 0) == id && p.getString(KEY_BC_TITLE, null) == title) return // no change
    p.edit().putInt(KEY_BC_ID, id).putString(KEY_BC_TITLE, title).apply()
    refreshAll(context)
  }

  /**
   * A title is returned only while a positive id is stored; id 0 means no broadcast, whatever
   * title remains.
   */
  fun broadcastTitle(context: Context): String? =
    prefs(context).getString(KEY_BC_TITLE, null).takeIf { prefs(context).getInt(KEY_BC_ID, 0) > 0 }

  fun broadcastId(context: Context): Int = prefs(context).getInt(KEY_BC_ID, 0)

  fun clearBroadcast(context: Context) = updateBroadcast(context, null)

  /** Pushes the latest snapshot to every home-screen widget instance and the tile. */
  fun refreshAll(context: Context) {
    // Widget and tile refreshes are caught separately, so a failure in one still lets the other
    // run.
    try {
      val mgr = AppWidgetManager.getInstance(context)
      val ids = mgr.getAppWidgetIds(ComponentName(context, SafetyWidget::class.java))
      if (ids.isNotEmpty()) SafetyWidget.draw(context, mgr, ids)
    } catch (_: Exception) {}
    try {
      TileService.requestListeningState(context, ComponentName(context, SafetyTileService::class.java))
    } catch (_: Exception) {}
  }

  /**
   * A PendingIntent that opens the app on the stored broadcast (`/safety/:id`) via the app's
   * `laundry://` deep link, falling back to `/safety` when there isn't one.
   */
  fun openIntent(context: Context, requestCode: Int = 77): PendingIntent {
    val id = broadcastId(context)
    val path = if (id > 0) "/safety/$id" else "/safety"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("laundry://open$path"), context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    return PendingIntent.getActivity(
      context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Dials [number] via the system dialer (no CALL_PHONE permission required). */
  fun dialIntent(context: Context, number: String, requestCode: Int): PendingIntent {
    // Keeps only digits and '+', e.g. "+1 (555) 010-2000" becomes "+15550102000", so the tel: URI
    // carries no spaces or punctuation.
    val digits = number.filter { it.isDigit() || it == '+' }
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return PendingIntent.getActivity(
      context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}

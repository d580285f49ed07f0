package com.welrovio.laundryroom.services

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.welrovio.laundryroom.R

/**
 * The safety home-screen widget: the emergency number and the first contacts with dial buttons,
 * and the broadcast open right now. A tap elsewhere opens the app's safety page.
 */
class SafetyWidget : AppWidgetProvider() {
  override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) = draw(context, mgr, ids)

  companion object {
    private val CONTACT_VIEWS = intArrayOf(R.id.widget_contact1, R.id.widget_contact2)

    /** Draws every widget instance in [ids] from the saved safety snapshot. */
    fun draw(context: Context, mgr: AppWidgetManager, ids: IntArray) {
      val card = SafetyWidgets.saved(context)
      val views = RemoteViews(context.packageName, R.layout.widget_safety)
      views.setOnClickPendingIntent(R.id.widget_root, SafetyWidgets.openIntent(context))
      val title = SafetyWidgets.broadcastTitle(context)
      views.setViewVisibility(R.id.widget_broadcast, if (title == null) View.GONE else View.VISIBLE)
      views.setTextViewText(R.id.widget_broadcast, title.orEmpty())
      val emergency = card?.emergency?.takeIf { it.phone != null }
      views.setTextViewText(R.id.widget_emergency, emergency?.let { "${it.label} ${it.phone}" } ?: "Open Laundry to load safety numbers")
      emergency?.phone?.let { views.setOnClickPendingIntent(R.id.widget_emergency, SafetyWidgets.dialIntent(context, it, 78)) }
      val contacts = card?.contacts.orEmpty().filter { it.phone != null }
      CONTACT_VIEWS.forEachIndexed { i, view ->
        val contact = contacts.getOrNull(i)
        views.setViewVisibility(view, if (contact == null) View.GONE else View.VISIBLE)
        if (contact != null) {
          views.setTextViewText(view, "${contact.emoji} ${contact.label}")
          views.setOnClickPendingIntent(view, SafetyWidgets.dialIntent(context, contact.phone!!, 79 + i))
        }
      }
      mgr.updateAppWidget(ids, views)
    }
  }
}

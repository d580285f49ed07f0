package com.welrovio.laundryroom

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.welrovio.laundryroom.services.SafetyTileService
import com.welrovio.laundryroom.services.SafetyWidget
import com.welrovio.laundryroom.services.SafetyWidgets
import com.welrovio.laundryroom.stub.BroadcastSent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Safety home-screen widget and the Quick Settings tile, beside MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest : ScreenTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Until the Safety page has saved its numbers the widget asks to open Laundry, and a tap opens the safety link; the tile reads
     * "Safety". Once a broadcast is live, the widget shows it and the tile is on.
     */
    @Test
    fun theWidgetAndTheTileOpenSafety() {
        server.room.addUser("Ada", "secret1", "0912", null)
        // Put on the home screen: Android draws it through the provider's update.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SafetyWidget::class.java, R.layout.widget_safety)
        logIn("Ada", "secret1")
        val view = widgets.getViewFor(id)
        assertEquals("Open Laundry to load safety numbers", view.findViewById<TextView>(R.id.widget_emergency).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_broadcast).visibility)
        view.findViewById<View>(R.id.widget_root).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(listOf("laundry://open/safety", MainActivity::class.java.name), listOf(opened.dataString, opened.component?.className))

        val tile = Robolectric.buildService(SafetyTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(listOf<Any>("Safety", Tile.STATE_INACTIVE), listOf(tile.qsTile.label, tile.qsTile.state))

        server.room.safety.broadcasts += BroadcastSent(1, "ra", "fire", "Fire alarm", null, true, server.room.now())
        store.launch { store.refresh() }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); SafetyWidgets.broadcastId(app) == 1 }
        assertEquals("🔥 Fire alarm", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_broadcast).text.toString())
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }
}

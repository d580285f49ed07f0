package com.welrovio.laundryroom

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.Prefs
import com.welrovio.laundryroom.ui.LaundryTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val store = AppStore.get(this)
    store.bootstrap()
    // Only on a fresh creation; after recreation the same launch intent would otherwise open its
    // link a second time.
    if (savedInstanceState == null) openLink(intent)
    setContent {
      LaundryTheme {
        PermissionBridge(store)
        PasskeyBridge(store)
        RootScreen(store)
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls return this newer link rather than the
    // launch intent.
    setIntent(intent)
    openLink(intent)
  }

  private fun openLink(intent: Intent?) {
    if (intent?.action == Intent.ACTION_VIEW) {
      // The path is null when a VIEW intent carries no data.
      AppStore.get(this).openLink(intent?.data?.path)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Silence timer alarms once the window has focus again.
    if (hasFocus) Notifier.silenceAlarms(this, Prefs.get(this).timers)
  }
}

package com.welrovio.laundryroom.ui

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.services.Background
import com.welrovio.laundryroom.services.Notifier
import kotlin.concurrent.thread

/**
 * The full-screen alarm a ringing notification opens, also over the lock screen: its title and
 * text, "Stop", and for a finished load "I picked it up".
 */
class AlarmActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
    else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    val tag = intent.getStringExtra("tag").orEmpty()
    val id = intent.getIntExtra("id", 0)
    setContent {
      Column(
        Modifier.fillMaxSize().background(Color(0xFF14213D)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(intent.getStringExtra("title").orEmpty(), color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)
        Text(intent.getStringExtra("body").orEmpty(), color = Color(0xFFDDE3EE), fontSize = 18.sp, textAlign = TextAlign.Center)
        Button(onClick = { Notifier.cancel(this@AlarmActivity, tag, id); finish() }, Modifier.fillMaxWidth()) { Text("Stop") }
        if (intent.getBooleanExtra("pickedUp", false)) {
          OutlinedButton(onClick = {
            Notifier.cancel(this@AlarmActivity, tag, id)
            // The machine number is the notification id of a finished load.
            val app = applicationContext
            thread { Background.pickedUp(app, id.takeIf { it > 0 }) }
            finish()
          }, Modifier.fillMaxWidth()) { Text("I picked it up", color = Color.White) }
        }
      }
    }
  }
}

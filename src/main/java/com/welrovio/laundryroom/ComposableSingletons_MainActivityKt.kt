package com.welrovio.laundryroom

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.store.ToastMessage
import com.welrovio.laundryroom.ui.ToastView

object ComposableSingletons_MainActivityKt {
  /**
   * Shows the toast when a message is present. A null message still renders a 1 dp spacer, so this
   * content never emits nothing.
   */
  internal val lambda_840282871: @Composable AnimatedContentScope.(ToastMessage?) -> Unit =
      { msg: ToastMessage? ->
        if (msg != null) {
          ToastView(msg)
        } else {
          Spacer(Modifier.size(1.dp))
        }
      }

  /**
   * The icons here pass a null content description, so screen readers get no text from the icon
   * itself and any label must come from the surrounding element.
   */
  internal val lambda_1657135627: @Composable BoxScope.() -> Unit =
      { Icon(Icons.Filled.Person, null) }

  internal val lambda_1158895300: @Composable () -> Unit =
      { Icon(Icons.Filled.Build, null) }

  internal val lambda_2064108713: @Composable () -> Unit =
      { Icon(Icons.Filled.Home, null) }

  /**
   * Drawable icons load through painterResource, so R.drawable.ic_washer and ic_cap_bus must
   * exist.
   */
  internal val lambda_1459401504: @Composable () -> Unit =
      { Icon(painterResource(R.drawable.ic_washer), null) }

  internal val lambda_620678908: @Composable () -> Unit =
      {
        Icon(painterResource(R.drawable.ic_cap_bus), null)
      }
}

/*
 * Keeps Compose content as `val` lambdas in one object, so each is created once and can be passed
 * wherever a composable slot is expected. The icons pass a null content description and so are
 * decorative for accessibility services. `toastContent` takes an optional message and fits a slot
 * that gives an AnimatedContentScope receiver.
 */
@file:Suppress("unused")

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

internal object MainActivityComposables {

    internal val buildIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Build,
            contentDescription = null,
        )
    }

    /**
     * Drawn from an app drawable through `painterResource` rather than a material vector.
     */
    internal val washerIcon: @Composable () -> Unit = {
        // Washer
        Icon(
            painter = painterResource(id = R.drawable.ic_washer),
            contentDescription = null,
        )
    }

    /**
     * Unlike its siblings, this lambda has a BoxScope receiver, so it only fits a slot that
     * supplies one.
     */
    internal val personIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = null,
        )
    }

    /**
     * Also drawn from an app drawable through `painterResource`.
     */
    internal val busIcon: @Composable () -> Unit = {
        // Bus
        Icon(
            painter = painterResource(id = R.drawable.ic_cap_bus),
            contentDescription = null,
        )
    }

    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = null,
        )
    }

    // Shows the toast, or a 1dp placeholder when there is none.
    internal val toastContent: @Composable AnimatedContentScope.(ToastMessage?) -> Unit = { message ->
        message?.let { ToastView(it) } ?: Spacer(Modifier.size(1.dp))
    }
}

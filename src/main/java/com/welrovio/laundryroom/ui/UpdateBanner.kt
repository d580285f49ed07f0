package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.UpdateState

/**
 * A card over the machines while a new app version is on offer or downloaded, or its download
 * failed (with the reason, as About shows it): Download or Install, and the Later icon, which hides
 * it until the next version comes. Other update states show nothing.
 */
@Composable
fun UpdateBanner(store: AppStore) {
    val c = Laundry.colors
    val update = store.update
    val text = when (update) {
        is UpdateState.Available -> "Version ${update.release.versionName} of the app is available."
        is UpdateState.Ready -> "Version ${update.release.versionName} is downloaded and ready to install."
        // A failed download, which the banner tries again; a failed check from About stays there.
        is UpdateState.Failed -> update.message.takeIf { update.release != null } ?: return
        else -> return
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Text(text, color = if (update is UpdateState.Failed) c.red else c.ink, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (update is UpdateState.Ready) PillButton("Install update", { store.installUpdate() })
            else PillButton("Download update", { store.launch(downloadUpdateAction(store)) })
            IconButton({ store.updateBannerDismissed = true }) { LaterIcon(c) }
        }
    }
}

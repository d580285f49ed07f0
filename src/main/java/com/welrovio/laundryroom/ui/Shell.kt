package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore
import kotlinx.coroutines.delay

/** Shows [content] once the store holds a state, and a spinner until then. */
@Composable
fun StateGate(store: AppStore, content: @Composable (LaundryState) -> Unit) {
    val state = store.state
    if (state != null) content(state)
    else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Pull-to-refresh around [content]; the spinner shows until [onRefresh] returns. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(store: AppStore, onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            store.launch {
                try { onRefresh() } finally { refreshing = false }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}

/** This device's clock in milliseconds, read again every [periodMs] while on screen. */
@Composable
fun rememberNow(periodMs: Long = 1_000): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(periodMs) {
        while (true) {
            now = System.currentTimeMillis()
            delay(periodMs - now % periodMs)
        }
    }
    return now
}

/** Opens [url] outside the app; a link that nothing on the phone opens is left alone. */
fun openLink(uriHandler: UriHandler, url: String) {
    try {
        uriHandler.openUri(url)
    } catch (e: Exception) {
    }
}

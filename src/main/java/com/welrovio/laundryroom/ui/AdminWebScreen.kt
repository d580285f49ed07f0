/*
 * Shows the server's admin page inside a WebView, or a short message instead when there is no
 * server URL, no session token, or the store state is a demo. Before the first load, the session
 * token is written as a cookie for the server URL. When the first page finishes, a script brings
 * the floor value in sessionStorage into line and reloads the page if it changed it. The loading
 * and failed flags are set from WebView callbacks and decide whether the spinner or the error
 * panel is drawn over the web content.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.store.AppStore

/**
 * Renders the server's /admin page in a WebView. Authorization is the laundry_token
 * Secure+HttpOnly cookie, injected into the WebView's CookieManager from the stored
 * session token below.
 */
@Composable
fun AdminWebScreen(store: AppStore, onBack: () -> Unit) {
    val colors = Laundry.colors
    val serverUrl = store.serverUrl
    val token = store.sessionToken
    // Starts true so the spinner shows until a page-finish callback clears it; after creation,
    // only the Try again button sets it back to true.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Held so the system-back handler below can ask the WebView itself whether
    // there's an in-page back step before leaving the whole screen.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    BackHandler {
        // When the WebView has not been created yet, webViewRef is null, the comparison with true
        // fails, and back leaves the screen.
        if (webViewRef?.canGoBack() == true) webViewRef?.goBack() else onBack()
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Unlike system back, this button leaves the screen right away and skips the page's
            // own history.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink) }
            Text("Full admin page", modifier = Modifier.weight(1f), color = colors.ink, fontSize = 18.sp)
            // Manual refresh for recovering from a transient error without leaving the screen.
            IconButton(onClick = { failed = false; webViewRef?.reload() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = colors.ink)
            }
        }

        // return@Column skips the WebView entirely, so webViewRef stays null and both refresh
        // buttons do nothing.
        if (serverUrl == null || token == null || store.state?.isDemo == true) {
            Text(
                "The full admin page isn't available here. Use the simple view.",
                modifier = Modifier.padding(16.dp), color = colors.secondary, fontSize = 15.sp
            )
            return@Column
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The factory runs once, when the view is first created, so the cookie and floor are
            // read only at that time; later changes in the store are not applied to an existing
            // WebView.
            AndroidView(
                factory = { ctx ->
                    // Only treat the floor as valid if it is made of letters and digits;
                    // it is applied via sessionStorage in onPageFinished below.
                    val floor = ApiClient.viewFloor?.takeIf { it.all { c -> c.isLetterOrDigit() } }
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setCookie(serverUrl, "laundry_token=$token; Path=/; Secure; HttpOnly")
                    cookieManager.flush()
                    WebView(ctx).apply {
                        // JavaScript is needed for the evaluateJavascript floor script, and DOM
                        // storage for its use of sessionStorage.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(Color.TRANSPARENT)
                        // Local to this WebView instance, so the floor script runs only after the
                        // first page finishes; every later finish only clears the spinner.
                        var floorApplied = false
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                if (!floorApplied) {
                                    // On the first load, set or clear the stored floor and reload
                                    // only when the stored value has to change; in that case the
                                    // reloaded page's onPageFinished dismisses the spinner.
                                    floorApplied = true
                                    // Because the floor is made of letters and digits, it can be
                                    // placed inside the single-quoted JS string as is. For
                                    // example, if the floor is B2 and storage already holds B2,
                                    // the script returns 0; if storage holds nothing, it stores
                                    // B2, reloads, and returns 1.
                                    val js = if (floor != null) {
                                        "(function(){try{if(sessionStorage.getItem('laundry_floor')!==" +
                                            "'$floor'){sessionStorage.setItem('laundry_floor','$floor');" +
                                            "location.reload();return 1}}catch(e){}return 0})()"
                                    } else {
                                        "(function(){try{if(sessionStorage.getItem('laundry_floor')){" +
                                            "sessionStorage.removeItem('laundry_floor');location.reload();" +
                                            "return 1}}catch(e){}return 0})()"
                                    }
                                    // The callback receives the script's result as a JSON string,
                                    // so a value of "1" means a reload was started and the spinner
                                    // must stay until that reload finishes.
                                    view.evaluateJavascript(js) { result ->
                                        if (result != "1") loading = false
                                    }
                                } else {
                                    // Also runs for later navigations inside the admin page.
                                    loading = false
                                }
                            }
                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                // Errors for images, scripts and other subresources are ignored;
                                // only a failed main-frame load shows the error panel.
                                if (request.isForMainFrame) { loading = false; failed = true }
                            }
                        }
                        // This call comes after the cookie is set and flushed, so the first
                        // request already carries it.
                        loadUrl("$serverUrl/admin?embed=app")
                        webViewRef = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Both the spinner and the error panel are centred over the WebView by the Box.
            if (loading) CircularProgressIndicator()
            if (failed) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Couldn't open the admin page", color = colors.ink, fontSize = 16.sp)
                    Text("Check your connection and try again.", color = colors.secondary, fontSize = 14.sp)
                    // Unlike the top-bar refresh, this also turns the spinner back on.
                    // floorApplied stays true, so the floor script does not run again.
                    OutlinePillButton("Try again", onClick = { failed = false; loading = true; webViewRef?.reload() })
                }
            }
        }
    }
}

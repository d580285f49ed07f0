/*
 * Shows a dialog hosting a WebView that loads a challenge page and returns a token taken from a
 * same-origin redirect. Main-frame navigations pass through the local intercept function, which
 * lets only the login path on the starting origin load. On the completion path it decodes the URL
 * fragment and hands it to onToken at most once. Cancel or an outside tap calls onDismiss.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun PasswordChallengeDialog(
    url: String, onToken: (String) -> Unit, onDismiss: () -> Unit
) {
    val origin = Uri.parse(url)
    // Guards against delivering the token twice, since both shouldOverrideUrlLoading and
    // onPageStarted can see the same completion URL.
    var done = false
    // Returns true when the WebView must not load the URL itself.
    fun intercept(uri: Uri?): Boolean {
        if (uri == null) return true
        // Uri.port is -1 when no port is written, so an explicit default port does not match a URL
        // without one.
        val sameOrigin = uri.scheme == origin.scheme && uri.host == origin.host && uri.port == origin.port
        if (sameOrigin && uri.path == "/turnstile-complete") {
            // A fragment such as "abc%2B1" decodes to "abc+1".
            val hash = uri.encodedFragment?.let { Uri.decode(it) }
            if (!done) {
                // Empty or over-2048-character fragments are ignored, but the navigation is still
                // blocked below.
                if (!hash.isNullOrEmpty() && hash.length <= 2048) {
                    done = true
                    onToken(hash)
                }
            }
            return true
        }
        if (sameOrigin && uri.path == "/turnstile-login") return false
        return true
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text("Security check") },
        text = {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(170.dp),
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        setBackgroundColor(0)
                        webViewClient = object : WebViewClient() {
                            // Subframe navigations always load; only top-level ones are filtered.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                                if (request.isForMainFrame) intercept(request.url) else false
                            override fun onPageStarted(view: WebView, pageUrl: String?, favicon: Bitmap?) {
                                val uri = pageUrl?.let { Uri.parse(it) } ?: return
                                // Catches a completion URL that started loading without passing
                                // through shouldOverrideUrlLoading, then stops it so the page
                                // never renders.
                                if (uri.path == "/turnstile-complete" && intercept(uri)) view.stopLoading()
                            }
                        }
                        loadUrl(url)
                    }
                }
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

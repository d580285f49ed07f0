/*
 * Builds the attribution rows shown in the UI: a label, a logo or name, and a link that opens when
 * the row is tapped. The remote variants fetch logos off the main thread through loadLogo.
 * loadLogo accepts only https URLs and caps each download at 600 KiB. SVG responses are rendered
 * to a bitmap, and everything else is decoded with BitmapFactory. Decoded bitmaps go into a
 * process-wide map keyed by URL, guarded by synchronized blocks, so later compositions reuse them.
 * produceState starts at null and recomposes when a load finishes, so the fallback content shows
 * until a logo arrives.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caverock.androidsvg.SVG
import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.OperatorInfo
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Laundrybear brand mark — the brand art plus the wordmark — rendered as a
 * horizontal lockup. Tap opens the brand site.
 */
@Composable
fun PoweredBy(modifier: Modifier = Modifier) {
    val t = Laundry.colors
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = modifier
            .clickable(role = Role.Button) { openLink(uriHandler, "https://poweredby.example") }
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so accessibility services skip the art and read only the two
        // text labels beside it.
        Image(
            painter = painterResource(R.drawable.art_laundrybear),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(7.dp)),
        )
        Text("Powered by", color = t.secondary, fontSize = 13.sp)
        RawText("Laundrybear", color = t.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** "Run by <operator> [logo]" — tappable when the operator has a URL. */
@Composable
fun RunBy(op: OperatorInfo, modifier: Modifier = Modifier) {
    val t = Laundry.colors
    val uriHandler = LocalUriHandler.current
    // Only an operator with a url gets a clickable modifier. Otherwise the caller's modifier
    // passes through unchanged, so the row has no button role.
    val tap = if (op.url != null)
        modifier.clickable(role = Role.Button) { openLink(uriHandler, op.url) }
    else modifier
    Row(
        modifier = tap.padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Run by", color = t.secondary, fontSize = 13.sp)
        // The dark theme picks logoDark, and the light theme picks logo. The name text is passed
        // to WideArt as trailing content.
        val mark = if (t.isDark) op.logoDark else op.logo
        WideArt(mark, 26.dp, contentDescription = op.name) {
            RawText(op.name, color = t.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * "Run by" with the operator's logo fetched from the server's /icons path.
 * Falls back to the light logo, then to the plain name text.
 */
@Composable
fun RunByRemote(info: OperatorInfo, server: String?) {
    val t = Laundry.colors
    val uriHandler = LocalUriHandler.current
    val wanted = if (t.isDark) info.logoDark else info.logo
    // server and wanted are the keys, so a theme switch or server change restarts the load. A null
    // server leaves the value null and makes no request.
    val image by produceState<Bitmap?>(null, server, wanted) {
        value = server?.let { loadLogo("$server/icons/$wanted") }
    }
    // This fetches the light logo as a second choice only when the dark one was wanted. When
    // wanted already equals info.logo, this stays null, so the same URL is not requested twice.
    val both by produceState<Bitmap?>(null, server, info.logo) {
        value = if (wanted != info.logo && server != null) loadLogo("$server/icons/${info.logo}") else null
    }
    // The order of preference is the wanted logo, then the light logo, then the plain name text in
    // the else branch.
    val bmp = image ?: both
    val tap = if (info.url != null)
        Modifier.clickable(role = Role.Button) { openLink(uriHandler, info.url) } else Modifier
    Row(
        modifier = tap.padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Run by", color = t.secondary, fontSize = 13.sp)
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = info.name,
                modifier = Modifier.height(30.dp).widthIn(max = 200.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            RawText(info.name, color = t.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Load a logo (raster or svg) from [url] and render it; shows nothing until it loads. */
@Composable
fun RemoteLogo(url: String?, height: Dp, contentDescription: String?) {
    // A null url leaves image null, so nothing is drawn and no request is made.
    val image by produceState<Bitmap?>(null, url) {
        value = url?.let { loadLogo(it) }
    }
    image?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = Modifier.height(height).widthIn(max = 180.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

// Decoded logos by URL, shared across calls.
private val logoCache = HashMap<String, Bitmap>()

private suspend fun loadLogo(url: String): Bitmap? = withContext(Dispatchers.IO) {
    // The cache is checked before any network work, and a hit returns at once.
    synchronized(logoCache) { logoCache[url] }?.let { return@withContext it }
    try {
        // Only https URLs are fetched.
        if (!url.startsWith("https://")) return@withContext null
        // Connect and read each time out after 8000 ms. A timeout throws, and the outer catch
        // turns it into null.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        // A missing Content-Type header becomes an empty string, which sends the body to the
        // raster branch.
        val type = conn.contentType ?: ""
        val maxBytes = 600 * 1024
        // A declared length above 614,400 bytes is rejected before reading. An unknown length
        // reads as -1 and passes, so readAtMost enforces the cap instead.
        if (conn.contentLengthLong > maxBytes) {
            conn.disconnect()
            return@withContext null
        }
        // disconnect in finally runs whether the read succeeds or throws. A null result means the
        // body was oversized and ends the load.
        val bytes = try {
            conn.inputStream.use { readAtMost(it, maxBytes) }
        } finally {
            conn.disconnect()
        } ?: return@withContext null
        val bmp = if (type.contains("svg")) {
            // Render SVGs at a fixed 96px height, width from the view box aspect ratio.
            val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
            val vb = svg.documentViewBox
            // The view box is preferred over the document size. Both dimensions are clamped to at
            // least 1, so the division below cannot be by zero.
            val vw = (vb?.width() ?: svg.documentWidth).coerceAtLeast(1f)
            val vh = (vb?.height() ?: svg.documentHeight).coerceAtLeast(1f)
            val h = 96
            // A 300x100 view box gives 300*96/100 = 288 px. A 10000x10 box would give 96000 and is
            // clamped to 600.
            val w = ((vw * h) / vh).toInt().coerceIn(1, 600)
            svg.documentWidth = w.toFloat(); svg.documentHeight = h.toFloat()
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                svg.renderToCanvas(Canvas(it))
            }
        } else {
            // decodeByteArray returns null for bytes it cannot decode, and that ends the load with
            // null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return@withContext null
        // Only successful decodes are stored, so a failed URL is fetched again on the next call.
        synchronized(logoCache) { logoCache[url] = bmp }
        bmp
    } catch (e: Exception) {
        // Any exception, such as a malformed URL or an unparseable SVG, yields null and no cache
        // entry.
        null
    }
}

// Reads the stream fully, or returns null once it exceeds [limit] bytes.
private fun readAtMost(input: InputStream, limit: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        // The size is checked before writing, so the buffer never exceeds limit, and a stream of
        // exactly limit bytes is accepted. With limit 614400, 610000 bytes already held and n =
        // 8192, the sum 618192 exceeds the limit and returns null.
        if (out.size() + n > limit) return null
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}
